/*
 * Draws an EditText styled as a settings row, with the same separator rules as SettingItemButton:
 * 15dp side padding, black 15sp text, white background and a faint hint colour. Unlike the button,
 * the lines are always drawn, with no switch. position starts null until setPosition is called;
 * while null, only the bottom line is drawn, inset by 10dp.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;

public class SettingItemEditText extends EditText {
    private int borderColor;
    private Paint paint = new Paint();
    private TenYearsConst.SettingItemPosition position;

    @SuppressLint("RtlHardcoded")
    public SettingItemEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        int paddingLeftRight = (int) TenYearsUtil.dp2px(context, 15);
        borderColor = ResourceUtil.getColor(context, R.color.main_grey_border);
        setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        setTextColor(ResourceUtil.getColor(context, R.color.black));
        setTextSize(15);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.white);
        setHintTextColor(ResourceUtil.getColor(context, R.color.transparent_33));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Only Single and First rows get the full-width top line.
        if (position == TenYearsConst.SettingItemPosition.Single || position == TenYearsConst.SettingItemPosition.First) {
            paint.setColor(borderColor);
            canvas.drawLine(0, 0, width, 0, paint);
        }
        // Single and Last rows run the bottom line full width; every other position, null
        // included, starts it 10dp in.
        boolean noOffset = position == TenYearsConst.SettingItemPosition.Single || position == TenYearsConst.SettingItemPosition.Last;
        int offset = noOffset ? 0 : (int) TenYearsUtil.dp2px(getContext(), 10);
        paint.setColor(borderColor);
        canvas.drawLine(offset, height - 1, width, height - 1, paint);
    }

    public TenYearsConst.SettingItemPosition getPosition() {
        return position;
    }

    public void setPosition(TenYearsConst.SettingItemPosition position) {
        this.position = position;
    }
}
