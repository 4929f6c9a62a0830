/*
 * Draws a button styled as one row of a grouped settings list: white background, left-aligned
 * black 15sp text, and a 15dp arrow on the right. After the normal drawing, onDraw adds grey
 * separator lines whose placement depends on the row's position in its group. The arrow is visible
 * only while the button is enabled and drawRightArrow is true; setEnabled and setDrawRightArrow
 * both recompute it.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;

public class SettingItemButton extends Button {
    private int borderColor;
    private Paint paint;
    private boolean drawBackgroundAndLine;
    private Drawable rightDrawable;
    private boolean drawRightArrow;
    /**
     * Controls which separators onDraw draws. Both constructors set it, and the XML constructor
     * uses Default.
     */
    private TenYearsConst.SettingItemPosition position;

    @SuppressLint("RtlHardcoded")
    private void init(Context context, TenYearsConst.SettingItemPosition pos) {
        paint = new Paint();
        position = pos;
        drawBackgroundAndLine = true;
        drawRightArrow = true;
        borderColor = ResourceUtil.getColor(context, R.color.main_grey_border);
        int paddingLeft = (int) TenYearsUtil.dp2px(context, 15);
        int padingRight = (int) TenYearsUtil.dp2px(context, 8);
        rightDrawable = ResourceUtil.getDrawable(context, R.drawable.manu_arrow);
        int drawableWidthHeight = (int) TenYearsUtil.dp2px(context, 15);
        // setCompoundDrawables uses the drawable's bounds as they are, so the arrow must be given
        // a 15dp square first or it would have no size.
        rightDrawable.setBounds(0, 0, drawableWidthHeight, drawableWidthHeight);
        setCompoundDrawables(null, null, rightDrawable, null);
        setBackgroundResource(R.drawable.white_item_bg);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setTextColor(ResourceUtil.getColor(context, R.color.black));
        setTextSize(15);
        setPadding(paddingLeft, 0, padingRight, 0);
    }

    public SettingItemButton(Context context, TenYearsConst.SettingItemPosition pos) {
        super(context);
        init(context, pos);
    }

    public SettingItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, TenYearsConst.SettingItemPosition.Default);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lines are drawn after the text and background, so they sit on top. The Paint keeps
        // its default stroke width of 0, which draws one-pixel hairlines.
        super.onDraw(canvas);
        if (drawBackgroundAndLine) {
            int width = getWidth();
            int height = getHeight();
            // Single and First rows get a full-width top line.
            if (position == TenYearsConst.SettingItemPosition.Single || position == TenYearsConst.SettingItemPosition.First) {
                paint.setColor(borderColor);
                canvas.drawLine(0, 0, width, 0, paint);
            }
            // The bottom line runs full width only for Single and Last rows; every other row's
            // line starts 10dp in. A First row gets a full top line and an inset bottom line,
            // while a Last row gets only a full bottom line.
            boolean noOffset = position == TenYearsConst.SettingItemPosition.Single || position == TenYearsConst.SettingItemPosition.Last;
            int offset = noOffset ? 0 : (int) TenYearsUtil.dp2px(getContext(), 10);
            paint.setColor(borderColor);
            canvas.drawLine(offset, height - 1, width, height - 1, paint);
        }
    }

    public TenYearsConst.SettingItemPosition getPosition() {
        return position;
    }

    public void setPosition(TenYearsConst.SettingItemPosition position) {
        this.position = position;
    }

    public boolean isDrawBackgroundAndLine() {
        return drawBackgroundAndLine;
    }

    /**
     * Switching this off also makes the background transparent, so neither the white fill nor the
     * lines are drawn.
     */
    public void setDrawBackgroundAndLine(boolean drawBackgroundAndLine) {
        this.drawBackgroundAndLine = drawBackgroundAndLine;
        setBackgroundResource(drawBackgroundAndLine ? R.drawable.white_item_bg : R.color.transparent);
    }

    public boolean isDrawRightArrow() {
        return drawRightArrow;
    }

    public void setDrawRightArrow(boolean drawRightArrow) {
        this.drawRightArrow = drawRightArrow;
        // The arrow appears only when both flags agree, so turning it on while the button is
        // disabled keeps it hidden.
        setCompoundDrawables(null, null, isEnabled() && drawRightArrow ? rightDrawable : null, null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling always hides the arrow. Enabling brings it back only if drawRightArrow is
        // still true.
        enabled = enabled && drawRightArrow;
        setCompoundDrawables(null, null, enabled ? rightDrawable : null, null);
    }
}
