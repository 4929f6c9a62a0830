/*
 * Stand-in for the android-wheel library (kankan.wheel.widget.WheelView), which no registry
 * serves: a vertical picker that shows a few items around the current one. Dragging moves the
 * current item one row per item height, tapping a row above or below makes it current, and every
 * change of the current item is told to the changing listeners. A centre drawable marks the
 * current row and two shadows cover the rows above and below it (see initResources).
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	/** Rows shown: the current item in the middle and two on each side. */
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private Drawable centerDrawable;
	private Drawable topShadow;
	private Drawable bottomShadow;
	private final int touchSlop;
	private float lastY;
	private float downY;
	private float dragDistance;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		initResources(new ColorDrawable(0x1A000000),
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xEEFFFFFF, 0x00FFFFFF }),
				new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xEEFFFFFF, 0x00FFFFFF }));
	}

	/**
	 * Sets the drawable behind the current row and the shadows over the rows above and below it.
	 */
	public void initResources(Drawable center, Drawable top, Drawable bottom) {
		this.centerDrawable = center;
		this.topShadow = top;
		this.bottomShadow = bottom;
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		int count = getItemsCount();
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		rebuildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item (kept within the items) and tells the changing listeners when
	 * it differs from the previous one.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count > 0) {
			index = Math.max(0, Math.min(index, count - 1));
		} else {
			index = 0;
		}
		int old = currentItem;
		currentItem = index;
		rebuildItems();
		if (old != index) {
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/** Rebuilds the visible rows around the current item; rows past either end stay blank. */
	private void rebuildItems() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++)
			old.add(getChildAt(i));
		removeAllViews();
		int count = getItemsCount();
		if (count == 0)
			return;
		int half = VISIBLE_ITEMS / 2;
		for (int row = 0; row < VISIBLE_ITEMS; row++) {
			int index = currentItem - half + row;
			View convertView = row < old.size() ? old.get(row) : null;
			View view;
			if (index >= 0 && index < count) {
				view = viewAdapter.getItem(index, convertView, this);
				view.setVisibility(View.VISIBLE);
			} else {
				// A blank row as high as a real one keeps the current item in the middle.
				view = viewAdapter.getItem(0, convertView, this);
				view.setVisibility(View.INVISIBLE);
			}
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(view, lp);
		}
	}

	private int getItemHeight() {
		View middle = getChildAt(VISIBLE_ITEMS / 2);
		if (middle != null && middle.getHeight() > 0)
			return middle.getHeight();
		return getHeight() > 0 ? getHeight() / VISIBLE_ITEMS : 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		View middle = getChildAt(VISIBLE_ITEMS / 2);
		int top = middle != null ? middle.getTop() : getHeight() * 2 / VISIBLE_ITEMS;
		int bottom = middle != null ? middle.getBottom() : getHeight() * 3 / VISIBLE_ITEMS;
		if (centerDrawable != null) {
			centerDrawable.setBounds(0, top, getWidth(), bottom);
			centerDrawable.draw(canvas);
		}
		super.dispatchDraw(canvas);
		if (topShadow != null) {
			topShadow.setBounds(0, 0, getWidth(), top);
			topShadow.draw(canvas);
		}
		if (bottomShadow != null) {
			bottomShadow.setBounds(0, bottom, getWidth(), getHeight());
			bottomShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The rows are only pictures of the items: the wheel takes every touch itself.
		return isEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = event.getY();
			dragDistance = 0;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				ViewParent parent = getParent();
				if (parent != null)
					parent.requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				dragDistance += y - lastY;
				int itemHeight = getItemHeight();
				// Dragging down brings earlier items to the middle, dragging up later ones.
				while (dragDistance >= itemHeight) {
					dragDistance -= itemHeight;
					if (currentItem > 0)
						setCurrentItem(currentItem - 1);
				}
				while (dragDistance <= -itemHeight) {
					dragDistance += itemHeight;
					if (currentItem < getItemsCount() - 1)
						setCurrentItem(currentItem + 1);
				}
			}
			lastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				// A tap on a row makes that row's item current.
				for (int row = 0; row < getChildCount(); row++) {
					View child = getChildAt(row);
					if (event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
						int index = currentItem - VISIBLE_ITEMS / 2 + row;
						if (index >= 0 && index < getItemsCount())
							setCurrentItem(index);
						break;
					}
				}
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
}
