/*
 * EditText that hides its hint while focused by making the hint colour transparent, and puts the
 * earlier hint colours back when focus leaves.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 聚焦时隐藏提示文字的EditText
 */
public class AutoHintEditText extends EditText {

    private final int TRANSPARENT_COLOR = Color.TRANSPARENT;
    private ColorStateList hintTextColor;

    public AutoHintEditText(Context context) {
        super(context);
    }

    public AutoHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // The colours are read each time focus is gained, so a hint colour set while unfocused
            // survives. One set while focused is overwritten when focus is lost.
            hintTextColor = getHintTextColors();
            setHintTextColor(TRANSPARENT_COLOR);
        } else {
            setHintTextColor(hintTextColor);
        }
    }

}
