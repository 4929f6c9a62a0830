/*
 * FrameLayout that passes its pressed state and click listener on to a chosen child view, so the
 * child shows its pressed look when the whole area is touched.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 使自定义的Button能拥有与系统原生Button一样的按钮按下的效果
 */
public class ButtonParent extends FrameLayout {

    private View button;

    public ButtonParent(Context context) {
        super(context);
    }

    public ButtonParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The child is only updated when its state differs from the new one.
        if (button != null && button.isPressed() != pressed) {
            button.setPressed(pressed);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // The listener is passed on only if a button is already set; setButton does not copy a
        // listener set earlier, so setButton must come first.
        if (button != null) {
            button.setOnClickListener(onClickListener);
        }
    }

    public View getButton() {
        return button;
    }

    public void setButton(View button) {
        this.button = button;
    }
}
