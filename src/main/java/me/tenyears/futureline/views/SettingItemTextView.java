/*
 * A settings-list text row that paints its own separator lines based on where it sits in its
 * group, and shows a right-arrow drawable only while it is both enabled and allowed to. Both
 * constructors go through init, which fixes the padding, text style, background and arrow. onDraw
 * then adds a full-width top line for Single or First rows, and a bottom line that is inset unless
 * the row is Single or Last. setEnabled and setDrawRightArrow apply the same arrow rule, and
 * setDrawBackgroundAndLine switches the background and the lines together.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.consts.TenYearsConst.SettingItemPosition;
import me.tenyears.futureline.utils.TenYearsUtil;

public class SettingItemTextView extends TextView {

    /**
     * Created once in init and reused for every line onDraw paints.
     */
    private Paint paint;
    /**
     * Kept so setEnabled and setDrawRightArrow can attach the arrow again after it has been
     * removed.
     */
    private Drawable rightDrawable;

    private boolean drawRightArrow;
    private int borderColor;
    /**
     * Chooses which separator lines onDraw paints. A Default row gets no top line and an inset
     * bottom line.
     */
    private SettingItemPosition position;
    private boolean drawBackgroundAndLine;

    public SettingItemTextView(Context context, SettingItemPosition position) {
        super(context);
        init(context, position);
    }

    /**
     * Rows inflated from XML do not read a position from attrs; they always start as Default.
     */
    public SettingItemTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, SettingItemPosition.Default);
    }

    @SuppressLint("RtlHardcoded")
    private void init(Context context, SettingItemPosition position) {
        paint = new Paint();
        this.position = position;
        this.drawBackgroundAndLine = true;
        this.drawRightArrow = true;
        borderColor = ResourceUtil.getColor(context, R.color.main_grey_border);
        int lPadding = (int) TenYearsUtil.dp2px(context, 15);
        int rPadding = (int) TenYearsUtil.dp2px(context, 8);
        rightDrawable = ResourceUtil.getDrawable(context, R.drawable.manu_arrow);
        int size = (int) TenYearsUtil.dp2px(context,15);
        // setCompoundDrawables uses the drawable's own bounds, so the arrow must be sized here to
        // 15dp square or it would not show at a usable size.
        rightDrawable.setBounds(0, 0, size, size);
        setCompoundDrawables(null, null, rightDrawable, null);
        setBackgroundResource(R.drawable.white_item_bg);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setTextColor(ResourceUtil.getColor(context, R.color.black));
        setTextSize(15);
        // Vertical padding is zero because gravity already centres the text vertically.
        setPadding(lPadding, 0, rPadding, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lines are painted after super so they sit on top of the background and text.
        super.onDraw(canvas);
        if (drawBackgroundAndLine) {
            int width = getWidth();
            int height = getHeight();
            if (position == SettingItemPosition.Single || position == SettingItemPosition.First) {
                paint.setColor(borderColor);
                canvas.drawLine(0, 0, width, 0, paint);
            }
            boolean fullLine = position == SettingItemPosition.Single || position == SettingItemPosition.Last;
            int lWidth = fullLine ? 0 : (int) TenYearsUtil.dp2px(getContext(), 10);
            paint.setColor(borderColor);
            // The line is drawn at height - 1, the last pixel row inside the view.
            canvas.drawLine(lWidth, height - 1, width, height - 1, paint);
        }
    }

    public SettingItemPosition getPosition() {
        return position;
    }

    public void setPosition(SettingItemPosition position) {
        this.position = position;
    }

    public boolean isDrawBackgroundAndLine() {
        return drawBackgroundAndLine;
    }

    public void setDrawBackgroundAndLine(boolean drawBackgroundAndLine) {
        this.drawBackgroundAndLine = drawBackgroundAndLine;
        setBackgroundResource(drawBackgroundAndLine ? R.drawable.white_item_bg : R.color.transparent);
    }

    public boolean isDrawRightArrow() {
        return drawRightArrow;
    }

    public void setDrawRightArrow(boolean drawRightArrow) {
        this.drawRightArrow = drawRightArrow;
        // The arrow appears only when the view is enabled and the flag is set; otherwise the right
        // drawable is cleared.
        setCompoundDrawables(null, null, ((isEnabled() && drawRightArrow) ? rightDrawable : null), null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setCompoundDrawables(null, null, ((enabled && drawRightArrow) ? rightDrawable : null), null);
    }
}
