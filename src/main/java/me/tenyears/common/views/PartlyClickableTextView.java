/*
 * A text view that gives ClickableSpan text its own pressed background and link handling, while
 * the rest of the text behaves like a plain view. On each press it converts the touch point to a
 * character offset and checks for a ClickableSpan there; it then swaps in the span or default
 * background and the matching movement method. After release or cancel of a span press, the
 * default background returns after the tap timeout. Every event is then passed on to TextView.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import me.tenyears.common.utils.CompatibilityUtil;

/**
 * 支持部分可点击区域的TextView
 * <p>
 *     按下可点击文本（ClickableSpan）时使用可点击区域背景，按下其它区域时使用默认背景。
 *     未设置背景时，使用控件自身的背景
 * </p>
 *
 * 示例：
 * <pre>
 *     <me.tenyears.common.views.PartlyClickableTextView
 *                 android:id="@+id/msg"
 *                 android:layout_width="wrap_content"
 *                 android:layout_height="match_parent"
 *                 android:layout_gravity="center_vertical"
 *                 android:background="@drawable/common_pressed_item_round_selector"
 *                 android:ellipsize="end"
 *                 android:gravity="center_vertical"
 *                 android:maxLines="1"
 *                 android:textColor="@color/gray_34"
 *                 android:textSize="14sp" />
 *
 * </pre>
 */
public class PartlyClickableTextView extends TextView {

    /**
     * 可点击区域背景
     */
    private Drawable spanBackground;
    /**
     * 其它区域背景
     */
    private Drawable defaultBackground;
    /**
     * 是否可点击部分被点击
     */
    private boolean spanPressed;

    public PartlyClickableTextView(Context context) {
        super(context);
        init();
    }

    public PartlyClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PartlyClickableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The view's own background, e.g. from the layout, is the default until one is set.
        defaultBackground = getBackground();
        // Link handling is on from the start, so spans work even before the first press decides
        // the movement method.
        setMovementMethod(LinkMovementMethod.getInstance());
        // 禁用高亮选择
        setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is compared unmasked, so only plain down, up and cancel codes match; other
        // actions go straight to TextView.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                boolean hasClickable = false;
                CharSequence content = getText();
                if (content instanceof Spannable) {
                    Layout layout = getLayout();
                    Spannable spannableContent = (Spannable) content;
                    float x = event.getX();
                    float y = event.getY();

                    // Converts view coordinates to text coordinates so padded and scrolled text
                    // maps to the right character.
                    x -= getTotalPaddingLeft();
                    y -= getTotalPaddingTop();
                    x += getScrollX();
                    y += getScrollY();

                    // Picks the text line under the finger, then the character offset closest to x
                    // on that line.
                    int line = layout.getLineForVertical((int) y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    // Looks for spans touching the one-character range just before the offset, for
                    // example 4 to 5 when the offset is 5.
                    final ClickableSpan[] spans = spannableContent.getSpans(off - 1, off, ClickableSpan.class);
                    if (spans.length > 0) {
                        hasClickable = true;
                    }
                }
                // 按到了可点击文本，即超级链接文本
                if (hasClickable) {
                    spanPressed = true;
                    // Falls back to the view's current background when no span background has been
                    // set.
                    CompatibilityUtil.setViewBackgroundDrawable(this, getSpanBackground());
                    setMovementMethod(LinkMovementMethod.getInstance());

                } else {
                    spanPressed = false;
                    CompatibilityUtil.setViewBackgroundDrawable(this, getDefaultBackground());
                    // TextView's default movement method is used so a press outside any span is
                    // not handled as a link.
                    setMovementMethod(getDefaultMovementMethod());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The delay keeps the span background visible briefly after a quick tap; other
                // presses leave the background as it was.
                if (spanPressed) {
                    // 延迟恢复默认背景
                   postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           CompatibilityUtil.setViewBackgroundDrawable(PartlyClickableTextView.this, getDefaultBackground());
                       }
                   }, ViewConfiguration.getTapTimeout());
                }

                break;
        }
        // The result always comes from TextView's own handling.
        return super.onTouchEvent(event);
    }

    public Drawable getSpanBackground() {
        // Without a span background, this returns whatever background the view has at the moment
        // of the call.
        return spanBackground != null ? spanBackground : getBackground();
    }

    public void setSpanBackground(Drawable spanBackground) {
        this.spanBackground = spanBackground;
    }

    public Drawable getDefaultBackground() {
        return defaultBackground;
    }

    public void setDefaultBackground(Drawable defaultBackground) {
        this.defaultBackground = defaultBackground;
        // The new default background is applied at once, not just on the next press.
        CompatibilityUtil.setViewBackgroundDrawable(this, this.defaultBackground);
    }

    public boolean isSpanPressed() {
        // Reflects the last press; it is not cleared on release.
        return spanPressed;
    }
}
