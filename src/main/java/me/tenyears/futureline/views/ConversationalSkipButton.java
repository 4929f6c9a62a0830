/*
 * Button with a down-arrow drawable on its right that is dimmed to alpha 150 and becomes fully
 * opaque while the button is pressed.
 */
package me.tenyears.futureline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.utils.TenYearsUtil;

public class ConversationalSkipButton extends Button {

    private static final int ARROW_DOWN_ALPHA = 150;
    private Drawable arrowDown;

    public ConversationalSkipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowDown = ResourceUtil.getDrawable(context, R.drawable.arrow_down);
        int top = (int) TenYearsUtil.dp2px(context, 1.5f);
        arrowDown.setAlpha(ARROW_DOWN_ALPHA);
        // setCompoundDrawables uses the bounds already set on the drawable: 13dp wide, 7.5dp tall,
        // shifted down by the 1.5dp top offset.
        arrowDown.setBounds(
                0, top,
                (int) TenYearsUtil.dp2px(context, 13),
                (int) TenYearsUtil.dp2px(context, 7.5f) + top);
        setCompoundDrawables(null, null, arrowDown, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha is set before super.onDraw so the arrow is drawn with this frame's pressed state.
        arrowDown.setAlpha(isPressed() ? 255 : ARROW_DOWN_ALPHA);
        super.onDraw(canvas);
    }
}
