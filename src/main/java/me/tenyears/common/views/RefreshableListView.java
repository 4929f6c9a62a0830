/*
 * A ListView that lets its Refreshable host move a refresh header by vertical drags before the
 * list itself scrolls. With a header, each move turns the finger delta and the host's current
 * refresh-view translation into a new translation; a non-null result consumes the move and goes to
 * onHeaderMoved, otherwise load-more is checked. Touch end and scroll-state changes drive a
 * started/finished pair of callbacks, and a GestureDetector reports vertical flings to the host.
 * One footer refresh view is tracked by an added flag, and an outside scroll listener is forwarded
 * through an internal handler.
 */
package me.tenyears.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class RefreshableListView extends ListView {

	/**
	 * Host for every callback; used in both the touch and scroll paths, so it must be set.
	 */
	protected Refreshable refreshable;

	private GestureDetector gestureDetector;
	
	/**
	 * When false, header moves, flings and press clearing are skipped, and load-more is checked
	 * after every event.
	 */
	private boolean hasHeader;
	/**
	 * Kept in step by the addFooterView and removeFooterView overrides whenever footerView itself
	 * is passed.
	 */
	private boolean bottomRefreshViewAdded;

	private ViewGroup footerView;
	private TextView footerTextView;
	private ImageView footerIconView;

	// 上一次触摸的Y坐标
	private float lastY;
	// 方向
	private boolean flingDown;

	/**
	 * Listener set from outside; the real listener is the internal ScrollHandler, which forwards
	 * to this one.
	 */
	private OnScrollListener onScrollListener;

	// 滚动状态
	private boolean scrolling;

	// 移动状态
	private boolean moveStarted;

	/**
	 * Row under the finger at down, so its pressed state can be cleared once a header move takes
	 * over.
	 */
	private View touchedChild;

	// 手指是否向上滑动
	private boolean scrollDown;

	/**
	 * Private copy of the last down event, used when the fling callback gets a null first event;
	 * this class recycles it.
	 */
	private MotionEvent lastDownEvent;

	public RefreshableListView(Context context, Refreshable refreshable,
			boolean hasHeader) {
		super(context);
		this.refreshable = refreshable;
		this.hasHeader = hasHeader;
		
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Calls the superclass so the override below, which only stores the listener, does not
		// replace the handler.
		super.setOnScrollListener(new ScrollHandler());
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return fling(e1, e2, velocityX, velocityY);
					}
				});
	}

	public void addFooterRefreshView(ViewGroup footerRefreshView) {
		// 只在第一次设置
		if (footerView == null) {
			// Only the first view is kept; later calls with another view attach the first one
			// again.
			footerView = footerRefreshView;
		}
		if (footerView != null) {
			// 默认不可见
			footerView.setVisibility(View.INVISIBLE);
			// ListView's one-argument addFooterView goes through the three-argument override,
			// whose flag stops the same footer from being added twice.
			addFooterView(footerView);
		}
	}

	public void removeFooterRefreshView() {
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
			removeFooterView(footerView);
		}
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		if (v == footerView) {
			if (bottomRefreshViewAdded) {
				return;
			}
			bottomRefreshViewAdded = true;
		}
		super.addFooterView(v, data, isSelectable);
	}

	@Override
	public boolean removeFooterView(View v) {
		if (v == footerView) {
			bottomRefreshViewAdded = false;
		}
		return super.removeFooterView(v);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (hasHeader) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen Y is used so deltas do not depend on the list's own scroll.
				lastY = ev.getRawY();
				// pointToPosition gives -1 when no row is hit; a hit is turned into a child index
				// by subtracting the first visible position.
				int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (pos >= 0) {
					touchedChild = getChildAt(pos - getFirstVisiblePosition());
				}
				updateDownLastEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Intercepts the move whenever the header should move, so children never get it;
				// this call also updates scrollDown and the fling direction.
				Float ty = calculateHeaderTranslationY(ev);
				// 是拉Header的动作，直接拦截
				if (ty != null) {
					result = true;
				} else {
					result = false;
				}
				break;
			}
		}

		if (!result) {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (hasHeader) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The move is reported finished only if the list is not still scrolling; a fling
				// finishes when the scroll state becomes idle.
				moveFinished();
				touchedChild = null;
				lastY = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				Float translationY = calculateHeaderTranslationY(ev);
				// 是拉Header的动作，直接拦截
				if (translationY != null) {
					result = true;
					refreshable.onHeaderMoved(translationY);
					// 取消列表未处理的输入事件，并清除按下状态
					try {
						// Any Throwable is swallowed, which also covers platforms that lack this
						// method.
						onCancelPendingInputEvents();
					} catch (Throwable e) {
					}
					scrolling = false;
					setPressed(false);
					moveStarted();
					if (touchedChild != null) {
						touchedChild.setPressed(false);
					}
				} else {
					// 做上拉加载动作
					refreshable.loadMoreIfNeeded(this);
				}
				// lastY is updated on every move, so each delta is measured from the previous
				// event only.
				lastY = ev.getRawY();
				break;
			}
			// Every event reaches the detector so flings can be recognised.
			gestureDetector.onTouchEvent(ev);
		}
		if (!result) {
			result = super.onTouchEvent(ev);
			if (!hasHeader) {
				refreshable.loadMoreIfNeeded(this);
			}
		}
		return result;
	}

	private boolean fling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The saved down event is used only once: it is cleared here and recycled at the end, even
		// when it served as e1.
		MotionEvent savedDownEvent = lastDownEvent;
		if (e1 == null) {
			e1 = lastDownEvent;
		}
		lastDownEvent = null;

		if (hasHeader && e1 != null && e2 != null) {
			float distanceX = e2.getRawX() - e1.getRawX();
			float distanceY = e2.getRawY() - e1.getRawY();
			// 纵向滑动距离大于横向时，才算作一次惯性滑动
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				refreshable.onVerticalFling(flingDown, Math.abs(velocityY));
			}
		}

		if (savedDownEvent != null) {
			savedDownEvent.recycle();
		}
		// Always reports the fling as handled.
		return true;
	}

	/**
	 * Returns the new absolute header translation, or null when the header should not move. With
	 * translation 100 and max 200, a finger delta of -30 gives 130; with the list at the top, +40
	 * gives 60 and +150 gives 0.
	 */
	private Float calculateHeaderTranslationY(MotionEvent ev) {
		Float ty = null;
		float y = ev.getRawY();
		float d = y - lastY;
		// d小于0表示上划
		scrollDown = d < 0;

		updateFlingDirection(d > 0);

		// The absolute value is taken, so the sign of the refresh view's translation does not
		// matter.
		float tranY = Math.abs(refreshable.getRefreshView().getTranslationY());
		int max = refreshable.getMaxTranslationY();
		//下滑
		if (d > 0 && tranY > 0) {
			// 如果列表划到头了，就可以向下划
			int childCount = getChildCount();
			// Moving down is allowed only when the list is empty or its first row is fully at the
			// top.
			if (childCount == 0) {
				ty = Math.max(0, tranY - Math.abs(d));
			} else if (getFirstVisiblePosition() == 0
					&& getChildAt(0).getTop() == 0) {
				ty = Math.max(0, tranY - Math.abs(d));
			}
		//上滑
		} else if (d < 0 && tranY < max) {
			ty = Math.min(tranY + Math.abs(d), max);
		}
		return ty;
	}

	/**
	 * 判断列表能否继续滚动，低于4.4的版本自行计算
	 * 向上滑动,direction为1；向下滑动，direction为-1
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean canScrollList(int direction) {
		// From KitKat the framework answers; older versions use the calculation below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return super.canScrollList(direction);
		} else {
			boolean canScroll = false;
			final int childCount = getChildCount();
			if (childCount != 0) {
				final int firstPosition = getFirstVisiblePosition();
				final Rect listPadding = new Rect(getListPaddingLeft(),
						getListPaddingTop(), getListPaddingRight(),
						getListPaddingBottom());
				if (direction > 0) {// 向上滑动direction为1
					final int lastBottom = getChildAt(childCount - 1)
							.getBottom();
					// lastPosition is one past the last visible row, so it is less than getCount()
					// while rows remain below.
					final int lastPosition = firstPosition + childCount;

					canScroll = lastPosition < getCount()
							|| lastBottom > getHeight() - listPadding.bottom;
				} else {
					// 向下滑动direction为-1
					final int firstTop = getChildAt(0).getTop();
					canScroll = firstPosition > 0 || firstTop < listPadding.top;
				}
			}
			return canScroll;
		}
	}

	private void moveStarted() {
		// The flag makes onHeaderMoveStarted fire once per move, however many events arrive.
		if (!moveStarted) {
			moveStarted = true;
			refreshable.onHeaderMoveStarted();
		}
	}

	private void moveFinished() {
		// Waits while a scroll is running, so a fling ends the move only when it goes idle.
		if (moveStarted && !scrolling) {
			moveStarted = false;
			refreshable.onHeaderMoveFinished();
		}
	}

	private class ScrollHandler implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				scrolling = false;
				moveFinished();
				// Load-more is checked each time scrolling comes to rest.
				refreshable.loadMoreIfNeeded(RefreshableListView.this);
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
			case SCROLL_STATE_FLING:
				// 向上滑动且列表已到底时，不开始移动
				if (!scrollDown || canScrollList(1)) {
					scrolling = true;
					moveStarted();
				}
				break;
			}
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (onScrollListener != null) {
				onScrollListener.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		}

	}

	/**
	 * 外部设置的滑动监听只保存下来并由内部监听转发，防止覆盖内层的ScrollListener
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	/**
	 * 设置加载更多提示
	 */
	public void setFooterLoadingInfo(String info) {
		// Does nothing until setFooterTextView has been called.
		if (footerTextView != null) {
			footerTextView.setText(info);
		}
	}

	/**
	 * 获取加载更多提示
	 */
	public String getFooterLoadingInfo() {
		CharSequence cs = footerTextView == null ? null
				: footerTextView.getText();
		return cs == null ? null : cs.toString();
	}

	public ViewGroup getFooterView() {
		return footerView;
	}

	public TextView getFooterTextView() {
		return footerTextView;
	}

	public void setFooterTextView(TextView footerTextView) {
		this.footerTextView = footerTextView;
	}

	public ImageView getFooterIconView() {
		return footerIconView;
	}

	public void setFooterIconView(ImageView footerIconView) {
		this.footerIconView = footerIconView;
	}

	public boolean isBottomRefreshViewAdded() {
		return bottomRefreshViewAdded;
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;

	}

	public void updateDownLastEvent(MotionEvent e) {
		if (e != null) {
			if (lastDownEvent != null) {
				lastDownEvent.recycle();
			}
			// Keeps a copy made with obtain and recycles the previous copy, so only one stored
			// event exists at a time.
			lastDownEvent = MotionEvent.obtain(e);
		}
	}
	
	public void updateFlingDirection(boolean flingDown) {
		this.flingDown = flingDown;
	}
	

}
