/*
 * Draws a radio button as a colored circle centered in its bounds. When checked, an inset circle
 * of the empty color and a smaller filled circle inside it form a ring marking the selection. A
 * listener set in the constructor redraws on every check change, and setColor redraws with the new
 * color.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;

public class ColorRadioButton extends RadioButton {

    private Paint paint = new Paint();
    private RectF oval = new RectF();
    private int color;
    private int emptyColor;
    /**
     * Both insets are in pixels, converted from 3 dp when the fields are initialized.
     */
    private int ringPadding = CommonUtil.dp2pxInt(getContext(), 3);
    private int outSize = CommonUtil.dp2pxInt(getContext(), 3);

    public ColorRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = ResourceUtil.getColor(context, R.color.main_blue);
        emptyColor = 0xFFEBFAF7;
        paint.setAntiAlias(true);
        setWillNotDraw(false);
        // CompoundButton keeps a single such listener, so a caller's own
        // setOnCheckedChangeListener replaces this one.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int wh = Math.min(w, h);
        float left = (w - wh) / 2f;
        float top = (h - wh) / 2f;

        paint.setColor(color);
        oval.set(left, top, left + wh, top + wh);
        canvas.drawOval(oval, paint);

        if (isChecked()) {
            left += outSize;
            top += outSize;
            wh -= outSize * 2;
            paint.setColor(emptyColor);
            oval.set(left, top, left + wh, top + wh);
            canvas.drawOval(oval, paint);

            left += ringPadding;
            top += ringPadding;
            wh -= ringPadding * 2;
            paint.setColor(color);
            oval.set(left, top, left + wh, top + wh);
            canvas.drawOval(oval, paint);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
