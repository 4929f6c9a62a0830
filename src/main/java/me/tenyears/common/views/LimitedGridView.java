/*
 * A GridView whose scrolling and touch handling can be switched off, with an optional callback
 * that sees every touch event it receives. Exceptions from the superclass touch handling are
 * logged and swallowed.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GridView;

public class LimitedGridView extends GridView {

    private boolean scrollable = true;
    private OnTouchCallback onTouchCallback;

    private static final String TAG = LimitedGridView.class.getSimpleName();

    public LimitedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When not scrollable it never intercepts, so touches still reach the child items.
        boolean result = false;
        if (scrollable) {
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch(Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled the event is reported as consumed, so it stops here without the grid
        // acting on it; after an exception the result also stays true.
        boolean result = true;
        if (scrollable) {
            try {
                result = super.onTouchEvent(ev);
            } catch(Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
        // Runs for every event, whether or not scrolling is enabled, and after the grid's own
        // handling.
        if (onTouchCallback != null) {
            onTouchCallback.onTouch(ev);
        }
        return result;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public OnTouchCallback getOnTouchCallback() {
        return onTouchCallback;
    }

    public void setOnTouchCallback(OnTouchCallback onTouchCallback) {
        this.onTouchCallback = onTouchCallback;
    }

    public static interface OnTouchCallback {
        public void onTouch(MotionEvent ev);
    }

}
