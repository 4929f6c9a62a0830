package me.tenyears.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager that hosts zoomable pages: a multi-touch gesture on a page (pinch zoom) can make the
 * support ViewPager throw "pointerIndex out of range" while intercepting or dragging; such events
 * are dropped here instead of crashing.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	private static final String TAG = ViewPager.class.getSimpleName();

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage(), e);
			return false;
		}
	}
}
