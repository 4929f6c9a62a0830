/*
 * Square counterpart of ColorRadioButton: it fills the whole view with the current color,
 * optionally inside a thin border. When selected, it draws an inset square of the empty color with
 * a smaller colored square inside. Selection is kept in its own field and changed through
 * setSelected, which redraws.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class ColorSelectorView extends View {

    private Paint paint = new Paint();
    private int color;
    private int emptyColor;
    private boolean selected;
    private int paddingSize = CommonUtil.dp2pxInt(getContext(), 2.5f);
    private int outSize = CommonUtil.dp2pxInt(getContext(), 2);
    private int outRectSize = CommonUtil.dp2pxInt(getContext(), 1);
    /**
     * Read only in onDraw, so a change appears on the next redraw.
     */
    private boolean drawOutRect;

    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = ResourceUtil.getColor(context, R.color.main_blue);
        emptyColor = 0xFFEBFAF7;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each layer shrinks the rectangle by its inset on all four sides. A 40 px square with a 2
        // px border, 4 px gap and 5 px padding draws the color from 2 to 38, the gap from 6 to 34
        // and the inner square from 11 to 29.
        int x = 0, y = 0;
        int w = getWidth();
        int h = getHeight();
        if (drawOutRect) {
            paint.setColor(ResourceUtil.getColor(getContext(), R.color.all_d));
            canvas.drawRect(x, y, x + w, y + h, paint);
            x += outRectSize;
            y += outRectSize;
            w -= outRectSize * 2;
            h -= outRectSize * 2;
        }

        paint.setColor(color);
        canvas.drawRect(x, y, x + w, y + h, paint);

        if (selected) {
            x += outSize;
            y += outSize;
            w -= outSize * 2;
            h -= outSize * 2;
            paint.setColor(emptyColor);
            canvas.drawRect(x, y, x + w, y + h, paint);

            x += paddingSize;
            y += paddingSize;
            w -= paddingSize * 2;
            h -= paddingSize * 2;
            paint.setColor(color);
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * super.setSelected is not called, so the View's own selected and drawable state stay
     * unchanged; only this field and the drawing follow.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public boolean isDrawOutRect() {
        return drawOutRect;
    }

    public void setDrawOutRect(boolean drawOutRect) {
        this.drawOutRect = drawOutRect;
    }
}
