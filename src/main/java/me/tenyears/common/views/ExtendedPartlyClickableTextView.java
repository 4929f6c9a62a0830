/*
 * Keeps its own copy of the max-lines value so getMaxLines can answer on platforms below
 * JELLY_BEAN, where TextView has no such getter; from JELLY_BEAN on the superclass answers.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class ExtendedPartlyClickableTextView extends PartlyClickableTextView {

    /**
     * Stays at MAX_VALUE until setMaxLines is called on this class.
     */
    private int maxLines = Integer.MAX_VALUE;

    public ExtendedPartlyClickableTextView(Context context) {
        super(context);
    }

    public ExtendedPartlyClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedPartlyClickableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getMaxLines() {
        int result;
        // From JELLY_BEAN on the superclass answers; below JELLY_BEAN the recorded field is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = super.getMaxLines();
        } else {
            result = maxLines;
        }
        return result;
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Recorded before delegating so the fallback getter always matches the last value passed
        // here.
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }
}
