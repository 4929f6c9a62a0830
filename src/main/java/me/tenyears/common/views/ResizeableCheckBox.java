/*
 * A CheckBox that draws its button drawable itself, so the button can be sized by the button_width
 * and button_height attributes. Any drawable passed through the overridden setter is kept in
 * buttonDrawable; the superclass is then given null, so it draws no button of its own. State
 * changes, drawable verification and jumpDrawablesToCurrentState are extended to cover the kept
 * drawable, and onDraw paints it at the top-left padding corner at the set size or at its
 * intrinsic size.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import me.tenyears.common.R;

/**
 * 可以调整按钮大小的 CheckBox
 * <p/>
 * 在原有的基础上增加了可以设置按钮宽高的属性： {@code button_width} 、{@code button_height}<br/>
 * <p/>
 * 示例：
 * <pre>
 *    <me.tenyears.common.views.ResizeableCheckBox
 *             android:id="@+id/cb"
 *             android:layout_width="20dp"
 *             android:layout_height="20dp"
 *             android:layout_gravity="center_vertical"
 *             android:button="@drawable/activity_arrange_check_icon"
 *             android:clickable="false"
 *             custom:button_width="40dp"
 *             custom:button_height="48dp" />
 * </pre>
 *
 */
public class ResizeableCheckBox extends CheckBox {

    /**
     * Zero means the drawable's intrinsic size is used.
     */
    private int drawableWidth;
    private int drawableHeight;
    private Drawable buttonDrawable;


    public ResizeableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);

        // 父类不再绘制按钮，改由 onDraw() 按设定的大小绘制
        super.setButtonDrawable(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Without attributes both sizes stay 0; any error while reading is ignored and the
            // array is always recycled.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ResizeableCheckBox);
            try {
                drawableWidth = ta.getDimensionPixelSize(R.styleable.ResizeableCheckBox_button_width, 0);
                drawableHeight = ta.getDimensionPixelSize(R.styleable.ResizeableCheckBox_button_height, 0);
            } catch (Throwable e) {
            } finally {
                ta.recycle();
            }
        }
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // Detaches the old drawable so it no longer invalidates this view.
        if (buttonDrawable != null && buttonDrawable != d) {
            buttonDrawable.setCallback(null);
        }
        buttonDrawable = d;
        if (d != null) {
            d.setCallback(this);
            // The minimum height follows the intrinsic height, not button_height.
            setMinHeight(d.getIntrinsicHeight());
        }
        refreshDrawableState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null) {
            int[] myDrawableState = getDrawableState();
            // Keeps checked, pressed and similar states in sync, because the superclass no longer
            // holds this drawable.
            buttonDrawable.setState(myDrawableState);
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidations from the kept drawable, such as state animations, redraw this view.
        return super.verifyDrawable(who) || who == buttonDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (buttonDrawable != null) {
            buttonDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            int left = getPaddingLeft();
            // For example a button_width of 40dp gives right = left padding + 40dp in pixels; with
            // 0 the intrinsic width is used.
            int right = left + (drawableWidth > 0 ? drawableWidth : buttonDrawable.getIntrinsicWidth());

            int top = getPaddingTop();
            int bottom = top + (drawableHeight > 0 ? drawableHeight : buttonDrawable.getIntrinsicHeight());

            // The button is anchored at the top-left padding corner; it is not centred.
            buttonDrawable.setBounds(left, top, right, bottom);
            buttonDrawable.draw(canvas);
        }
    }
}
