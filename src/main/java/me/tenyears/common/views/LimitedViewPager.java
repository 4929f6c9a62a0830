/*
 * A ViewPager whose page switching can be turned off, which can keep a given ViewGroup from
 * intercepting its touches, and which passes every touch event to an optional callback. Exceptions
 * from the superclass touch handling are logged and swallowed.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class LimitedViewPager extends ViewPager {

    private boolean switchable = true;
    /**
     * This group and its ancestors are asked not to intercept on each event, since ViewGroup
     * resets that request at each ACTION_DOWN.
     */
    private ViewGroup interceptTouchView;
    private OnTouchCallback onTouchCallback;

    private static final String TAG = LimitedViewPager.class.getSimpleName();

    public LimitedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asked before the superclass sees the event, so even the down event already carries the
        // request.
        if (interceptTouchView != null) {
            interceptTouchView.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // When not switchable it never intercepts and the ancestor request is skipped, so touches
        // go straight to the pages.
        if (switchable) {
            if (interceptTouchView != null) {
                interceptTouchView.requestDisallowInterceptTouchEvent(true);
            }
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
        // When disabled the event is reported as consumed without paging; after an exception the
        // result also stays true.
        boolean result = true;
        if (switchable) {
            if (interceptTouchView != null) {
                interceptTouchView.requestDisallowInterceptTouchEvent(true);
            }
            try {
                result = super.onTouchEvent(ev);
            } catch(Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
        // Runs for every event, whether or not switching is enabled, and after the pager's own
        // handling.
        if (onTouchCallback != null) {
            onTouchCallback.onTouch(ev);
        }
        return result;
    }

    public boolean isSwitchable() {
        return switchable;
    }

    public void setSwitchable(boolean switchable) {
        this.switchable = switchable;
    }

    public ViewGroup getInterceptTouchView() {
        return interceptTouchView;
    }

    public void setInterceptTouchView(ViewGroup interceptTouchView) {
        this.interceptTouchView = interceptTouchView;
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
