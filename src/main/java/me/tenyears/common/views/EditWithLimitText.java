/*
 * Draws the value of limitNum in light gray near the bottom-right corner of an EditText, over its
 * normal text. onLayout records the view's bounds and onDraw positions the number from them.
 * setLimitNum does not invalidate, so a new value shows only at the next redraw.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import me.tenyears.common.utils.CommonUtil;

public class EditWithLimitText extends EditText {

    private Paint paint;
    private int limitNum;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Parent coordinates; onDraw uses only their differences, which are the view's width and
     * height.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;

    public EditWithLimitText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditWithLimitText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditWithLimitText(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint and paddings are built on the first draw and reused afterwards.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffdddddd);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(CommonUtil.dp2pxInt(getContext(), 12.0f));
            paddingRight = CommonUtil.dp2pxInt(getContext(), 0.0f);
            paddingBottom = CommonUtil.dp2pxInt(getContext(), 5.0f);
        }

        float numTextWidth = paint.measureText(String.valueOf(limitNum));
        // With centre alignment x is the text's centre: width 300 and text width 20 give x 280, so
        // the digits span 270 to 290; y is the baseline 5dp above the bottom.
        canvas.drawText(String.valueOf(limitNum), right - left - paddingRight - numTextWidth, bottom - top - paddingBottom, paint);
    }


    public int getLimitNum() {
        return limitNum;
    }

    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }
}
