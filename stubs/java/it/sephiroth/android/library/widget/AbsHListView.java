/*
 * Stand-in for it.sephiroth.android.library.widget.AbsHListView (the HListView library), which
 * no registry serves: the base of a horizontally scrolling list of adapter rows. It scrolls its
 * content sideways; HListView fills the content from a ListAdapter. A disabled list does not
 * scroll.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public abstract class AbsHListView extends HorizontalScrollView {

	/** Layout parameters of a row (headers and footers included). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public AbsHListView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
	}

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onTouchEvent(ev);
	}
}
