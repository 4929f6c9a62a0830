/*
 * Adds a setText overload that keeps the BufferType: the text is put on the hidden next child,
 * which must be a TextView, and showNext brings it in with the switcher's animations.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextSwitcher;
import android.widget.TextView;

public class ExendedTextSwitcher extends TextSwitcher {

    public ExendedTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExendedTextSwitcher(Context context) {
        super(context);
    }

    public void setText(CharSequence text, TextView.BufferType type) {
        TextView view = (TextView) getNextView();
        view.setText(text, type);
        showNext();
    }

}
