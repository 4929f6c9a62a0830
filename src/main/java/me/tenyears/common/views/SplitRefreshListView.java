/*
 * Builds a swipe-refresh layout holding a vertical container, with a header container on top and,
 * unless a subclass opts out, a list with a load-more footer below. Collapsing the header means
 * translating the whole refresh layout upward. The collapsed distance is the negative of its
 * translationY and ranges from 0 to getMaxTranslationY. onMeasure makes the refresh layout taller
 * by that maximum, so the list still reaches the bottom edge when shifted. The refresh layout and
 * the list are both given this view, and header moves arrive through the overridden onHeaderMoved,
 * onHeaderMoveStarted, onHeaderMoveFinished and onVerticalFling. Loading more runs from
 * loadMoreIfNeeded through loadMoreStart and is undone by loadMoreFinished or onRefreshComplete.
 */
package me.tenyears.common.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;

/**
 * 头部可折叠的下拉刷新列表：顶部为头部视图（headerParent），其下为列表（listParent），两者都放在
 * 下拉刷新控件（refreshView）中。列表向上拖动时先整体上移refreshView，把头部收起到只剩
 * minTopHeight，再滚动列表；列表回到顶部后向下拖动会重新展开头部。底部有加载更多的footer。
 */
public class SplitRefreshListView extends FrameLayout implements Refreshable {

	/**
	 * Called once each time loading starts. The host must then call loadMoreFinished or
	 * onRefreshComplete; until then loadingMore stays set and loadMoreIfNeeded starts nothing new.
	 */
	public static interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * onHeaderMoved is called by setHeaderTranslation for every change: drags, fling animation,
	 * the clamp in onLayout, and setEnableHeaderMove.
	 */
	public static interface OnHeaderMovedListener {
		/**
		 * @param translationY 头部已收起的距离（正数，像素）
		 */
		public void onHeaderMoved(float translationY);

		public void onHeaderMoveStarted();

		public void onHeaderMoveFinished();
	}

	/**
	 * Its translationY holds the header state: 0 when fully open, down to minus getMaxTranslationY
	 * when fully collapsed.
	 */
	private LimitedSwipeRefreshLayout refreshView;
	/**
	 * Vertical container: headerParent first, then listParent when a list is created.
	 */
	protected ViewGroup contentView;
	private LinearLayout headerParent;
	protected ViewGroup listParent;
	private RefreshableListView listView;

	protected String footerLoadingInfo;
	protected Drawable footerIcon;
	protected int footerIconSize, footerPaddingTop, footerPaddingBottom;
	/**
	 * Decides whether init adds the footer to the newly created list.
	 */
	protected boolean enableAllBottomRefresh;
	private boolean topRefreshEnabled;
	private Animation loadingAnimation;

	private int minTopHeight;
	private boolean enableHeaderMove;

	/**
	 * Set from loadMoreStart until loadMoreFinished; it blocks new loads in between.
	 * loadingListView remembers whose footer to hide, and refreshEnabledBeforeLoading is the
	 * pull-to-refresh state to restore.
	 */
	private boolean loadingMore;
	private RefreshableListView loadingListView;
	private boolean refreshEnabledBeforeLoading;

	private OnLoadMoreListener onLoadMoreListener;
	private OnHeaderMovedListener onHeaderMovedListener;
	/**
	 * Animation started by onVerticalFling. onHeaderMoveStarted cancels it so a new drag does not
	 * compete with it over the translation.
	 */
	private ObjectAnimator flingAnimator;

	public SplitRefreshListView(Context context) {
		super(context);
		init(null);
	}

	public SplitRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SplitRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Order matters: defaults are set first, attributes then override them, and only then is the
	 * list created, so its footer is built with the parsed text, icon, size and padding.
	 */
	protected void init(AttributeSet attrs) {
		Context context = getContext();
		// 默认值，属性中可覆盖
		footerLoadingInfo = ResourceUtil.getString(context, R.string.common_loading_more);
		footerIcon = ResourceUtil.getDrawable(context, R.drawable.loading_gray);
		footerIconSize = CommonUtil.dp2pxInt(context, 18);
		footerPaddingTop = footerPaddingBottom = CommonUtil.dp2pxInt(context, 10);
		loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.refresh_footer_rotate);
		enableAllBottomRefresh = true;
		topRefreshEnabled = true;
		enableHeaderMove = true;

		refreshView = new LimitedSwipeRefreshLayout(context, this);
		refreshView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(refreshView);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentView = content;
		refreshView.addView(contentView);

		headerParent = new LinearLayout(context);
		headerParent.setOrientation(LinearLayout.VERTICAL);
		headerParent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentView.addView(headerParent);

		if (attrs != null) {
			parseAttributes(context, attrs);
		}
		refreshView.setEnabled(topRefreshEnabled);

		// 子类返回null时（如MultiSplitRefreshListView）不创建列表，由子类自行添加listParent
		listView = createListView();
		// A null list leaves listParent null, so setEmptyView adds nothing and the list and footer
		// methods fall back to doing nothing or returning null.
		if (listView != null) {
			listParent = new FrameLayout(context);
			listParent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			listView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			listParent.addView(listView);
			contentView.addView(listParent);
			resetFooterView(listView, enableAllBottomRefresh);
		}
	}

	/**
	 * 解析属性
	 */
	protected void parseAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SplitRefreshListView);
		try {
			String info = ta.getString(R.styleable.SplitRefreshListView_footer_loading_info);
			if (info != null) {
				// listView is still null at this point, so these setters only store the values for
				// the footer created later in init.
				setFooterLoadingInfo(info);
			}
			Drawable icon = ta.getDrawable(R.styleable.SplitRefreshListView_footer_icon);
			if (icon != null) {
				footerIcon = icon;
			}
			// A missing or non-positive size makes setFooterIconSize fall back to 18dp.
			setFooterIconSize(ta.getDimensionPixelSize(R.styleable.SplitRefreshListView_footer_icon_size, 0));
			footerPaddingTop = ta.getDimensionPixelSize(R.styleable.SplitRefreshListView_footer_padding_top, footerPaddingTop);
			footerPaddingBottom = ta.getDimensionPixelSize(R.styleable.SplitRefreshListView_footer_padding_bottom, footerPaddingBottom);
			topRefreshEnabled = ta.getBoolean(R.styleable.SplitRefreshListView_top_refresh_enabled, true);
			int animationResId = ta.getResourceId(R.styleable.SplitRefreshListView_loading_animation, 0);
			if (animationResId != 0) {
				loadingAnimation = AnimationUtils.loadAnimation(context, animationResId);
			}
			minTopHeight = ta.getDimensionPixelSize(R.styleable.SplitRefreshListView_min_top_height, 0);
			enableAllBottomRefresh = ta.getBoolean(R.styleable.SplitRefreshListView_enable_all_bottom_refresh, true);
			enableHeaderMove = ta.getBoolean(R.styleable.SplitRefreshListView_enable_header_move, true);
		} finally {
			ta.recycle();
		}
	}

	protected RefreshableListView createListView() {
		return new RefreshableListView(getContext(), this, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 头部收起时整体上移，因此刷新控件要比自身高出可收起的距离，列表底部才不会露空
		int extra = enableHeaderMove ? Math.max(0, headerParent.getMeasuredHeight() - minTopHeight) : 0;
		// The header's measured height is only known after super.onMeasure, so refreshView is
		// measured a second time. Example: header 200, minTopHeight 50 and a view 800 tall give a
		// refresh layout 950 tall, whose bottom still meets the view's bottom after collapsing by
		// 150.
		if (extra > 0) {
			int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() + extra;
			refreshView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 头部高度变小后，已收起的距离不能超过新的最大值
		float translation = -refreshView.getTranslationY();
		int max = getMaxTranslationY();
		// getMaxTranslationY reads the laid-out header height, so this clamp has to run after
		// super.onLayout.
		if (translation > max) {
			setHeaderTranslation(max);
		}
	}

	protected ViewGroup createFooterView(RefreshableListView listView) {
		Context context = getContext();
		LinearLayout footerView = new LinearLayout(context);
		footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footerView.setOrientation(LinearLayout.HORIZONTAL);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(0, footerPaddingTop, 0, footerPaddingBottom);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(footerIconSize, footerIconSize);
		lp.rightMargin = CommonUtil.dp2pxInt(context, 15);
		ImageView footerIconView = new ImageView(context);
		footerIconView.setLayoutParams(lp);
		footerIconView.setScaleType(ScaleType.FIT_CENTER);
		footerView.addView(footerIconView);
		if (footerIcon != null) {
			footerIconView.setImageDrawable(footerIcon);
		} else {
			footerIconView.setVisibility(View.GONE);
		}

		TextView footerTextView = new TextView(context);
		footerTextView.setGravity(Gravity.CENTER);
		footerTextView.setTextColor(0xff666666);
		footerTextView.setTextSize(13.0f);
		footerTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		footerView.addView(footerTextView);

		// Registers the text and icon views with the list; getFooterTextView and getFooterIconView
		// return them from there.
		listView.setFooterTextView(footerTextView);
		listView.setFooterIconView(footerIconView);
		return footerView;
	}

	protected void resetFooterView(RefreshableListView listView, boolean bottomRefreshEnabled) {
		if (bottomRefreshEnabled) {
			// A footer is built only when the list has none yet, and the current loading text is
			// then applied; disabling removes the footer through the list.
			listView.addFooterRefreshView(listView.getFooterView() == null ? createFooterView(listView) : null);
			listView.setFooterLoadingInfo(footerLoadingInfo);
		} else {
			listView.removeFooterRefreshView();
		}
	}

	@Override
	public void loadMoreIfNeeded(RefreshableListView listView) {
		// 只处理当前显示的列表，且底部footer已添加、没有正在刷新或加载
		if (listView != getCurrentListView() || !listView.isBottomRefreshViewAdded() || loadingMore
				|| refreshView.isRefreshing() || listView.getAdapter() == null) {
			return;
		}
		// Loads only when the adapter's last position is visible. Example: with a count of 20, a
		// last visible position of 19 starts loading and 18 does nothing.
		if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
			loadMoreStart(listView);
		}
	}

	private void loadMoreStart(RefreshableListView listView) {
		loadingMore = true;
		loadingListView = listView;
		// 加载更多时禁用下拉刷新，结束后恢复
		refreshEnabledBeforeLoading = refreshView.isEnabled();
		refreshView.setEnabled(false);
		ViewGroup footerView = listView.getFooterView();
		if (footerView != null) {
			footerView.setVisibility(View.VISIBLE);
			if (footerIcon != null && loadingAnimation != null) {
				listView.getFooterIconView().startAnimation(loadingAnimation);
			}
		}
		if (onLoadMoreListener != null) {
			onLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * 加载更多结束时调用
	 */
	public void loadMoreFinished() {
		// Returns early when nothing is loading, so a second call, or onRefreshComplete without a
		// load, leaves the pull-to-refresh state alone.
		if (!loadingMore) {
			return;
		}
		loadingMore = false;
		RefreshableListView listView = loadingListView;
		loadingListView = null;
		if (listView != null) {
			ViewGroup footerView = listView.getFooterView();
			if (footerView != null) {
				footerView.setVisibility(View.INVISIBLE);
				if (listView.getFooterIconView() != null) {
					listView.getFooterIconView().clearAnimation();
				}
			}
		}
		// Restores the state saved in loadMoreStart rather than forcing it on, so a refresh layout
		// that was disabled before loading stays disabled.
		refreshView.setEnabled(refreshEnabledBeforeLoading);
	}

	/**
	 * 同时结束顶部刷新和加载更多
	 */
	public void onRefreshComplete() {
		setRefreshing(false);
		loadMoreFinished();
	}

	public void setRefreshing(boolean refreshing) {
		refreshView.setRefreshing(refreshing);
	}

	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		refreshView.setOnRefreshListener(listener);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void setOnHeaderMovedListener(OnHeaderMovedListener onHeaderMovedListener) {
		this.onHeaderMovedListener = onHeaderMovedListener;
	}

	/* ---------------- header ---------------- */

	public void addHeaderView(View view) {
		headerParent.addView(view);
	}

	public View addHeaderView(int layoutResId) {
		View view = LayoutInflater.from(getContext()).inflate(layoutResId, headerParent, false);
		headerParent.addView(view);
		return view;
	}

	public View getHeaderParent() {
		return headerParent;
	}

	public int getMinTopHeight() {
		return minTopHeight;
	}

	public void setMinTopHeight(int minTopHeight) {
		this.minTopHeight = minTopHeight;
		// The new layout lets onMeasure resize refreshView for the new maximum and lets onLayout
		// clamp a translation that is now too large.
		requestLayout();
	}

	public void setEnableHeaderMove(boolean enableHeaderMove) {
		this.enableHeaderMove = enableHeaderMove;
		if (!enableHeaderMove && refreshView.getTranslationY() != 0) {
			// 禁止移动时头部回到完全展开的位置
			setHeaderTranslation(0);
		}
		// The extra height from onMeasure drops to 0 when moving is disabled, so a new measure is
		// needed.
		requestLayout();
	}

	/**
	 * 刷新控件当前的纵向位移（头部收起时为负数）
	 */
	public float getCurrentTranslationY() {
		return refreshView.getTranslationY();
	}

	/**
	 * 头部收起的距离，供属性动画（"scrollLocation"）使用
	 */
	public float getScrollLocation() {
		return -refreshView.getTranslationY();
	}

	public void setScrollLocation(float scrollLocation) {
		// Clamped to 0..getMaxTranslationY, so neither the fling animator nor a caller can move
		// the header past either end.
		setHeaderTranslation(Math.max(0, Math.min(scrollLocation, getMaxTranslationY())));
	}

	/**
	 * The only place that changes the translation, so the listener hears of every change.
	 */
	private void setHeaderTranslation(float translation) {
		refreshView.setTranslationY(-translation);
		if (onHeaderMovedListener != null) {
			onHeaderMovedListener.onHeaderMoved(translation);
		}
	}

	@Override
	public int getMaxTranslationY() {
		// Reads the laid-out height, so it is 0 before the first layout. Example: header 200 and
		// minTopHeight 50 give 150; a header shorter than minTopHeight gives 0.
		return enableHeaderMove ? Math.max(0, headerParent.getHeight() - minTopHeight) : 0;
	}

	@Override
	public SwipeRefreshLayout getRefreshView() {
		return refreshView;
	}

	@Override
	public void onHeaderMoveStarted() {
		if (flingAnimator != null) {
			// A new drag stops any running fling so the two do not fight over the translation.
			flingAnimator.cancel();
			flingAnimator = null;
		}
		if (onHeaderMovedListener != null) {
			onHeaderMovedListener.onHeaderMoveStarted();
		}
	}

	@Override
	public void onHeaderMoveFinished() {
		if (onHeaderMovedListener != null) {
			onHeaderMovedListener.onHeaderMoveFinished();
		}
	}

	@Override
	public void onHeaderMoved(float translationY) {
		setHeaderTranslation(translationY);
	}

	@Override
	public void onVerticalFling(boolean flingDown, float velocity) {
		// 头部停在中间时，顺着惯性方向把头部完全收起或展开
		float current = -refreshView.getTranslationY();
		int max = getMaxTranslationY();
		// Acts only when the header is partly collapsed; it leaves a header that is fully open or
		// fully collapsed as it is.
		if (current <= 0 || current >= max) {
			return;
		}
		float target;
		if (flingDown) {
			ListView listView = getCurrentListView();
			// A downward fling reopens the header only when the list is empty or shows its first
			// item at or below its top edge, so a fling inside a scrolled list does not expand it.
			boolean atTop = listView == null || listView.getChildCount() == 0
					|| (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= 0);
			if (!atTop) {
				return;
			}
			target = 0;
		} else {
			target = max;
		}
		// Duration is distance times 1000 over velocity, clamped to 100..300 ms;
		// Math.max(velocity, 1) avoids dividing by zero. Example: 120 to go at velocity 2000 gives
		// 60, raised to 100; at velocity 300 it gives 400, lowered to 300.
		long duration = (long) Math.min(300, Math.max(100, Math.abs(target - current) * 1000 / Math.max(velocity, 1)));
		// ObjectAnimator finds setScrollLocation and getScrollLocation by the property name, so
		// renaming those accessors would stop the animation from working.
		flingAnimator = ObjectAnimator.ofFloat(this, "scrollLocation", current, target);
		flingAnimator.setDuration(duration);
		flingAnimator.start();
	}

	/* ---------------- list & footer ---------------- */

	public ListView getListView() {
		return listView;
	}

	public ListView getCurrentListView() {
		// Returns the same list as getListView here; loadMoreIfNeeded and onVerticalFling use this
		// one to choose the list they act on.
		return listView;
	}

	public void setEmptyView(View emptyView) {
		// 空视图放在列表所在的容器中，与列表重叠
		if (listParent != null && emptyView.getParent() == null) {
			listParent.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (listView != null) {
			listView.setEmptyView(emptyView);
		}
	}

	public boolean isBottomRefreshEnabled() {
		return listView != null && listView.isBottomRefreshViewAdded();
	}

	public void setBottomRefreshEnabled(boolean bottomRefreshEnabled) {
		if (listView != null) {
			resetFooterView(listView, bottomRefreshEnabled);
		}
	}

	public void setFooterLoadingInfo(String footerLoadingInfo) {
		this.footerLoadingInfo = footerLoadingInfo == null
				? ResourceUtil.getString(getContext(), R.string.common_loading_more) : footerLoadingInfo;
		if (listView != null) {
			listView.setFooterLoadingInfo(this.footerLoadingInfo);
		}
	}

	public void setFooterIcon(Drawable footerIcon) {
		this.footerIcon = footerIcon;
		ImageView footerIconView = getFooterIconView();
		// An existing footer icon is updated in place; with no drawable it becomes GONE, leaving
		// the text centred alone.
		if (footerIconView != null) {
			footerIconView.setImageDrawable(footerIcon);
			footerIconView.setVisibility(footerIcon == null ? View.GONE : View.VISIBLE);
		}
	}

	public void setFooterIconSize(int footerIconSize) {
		// Zero or negative falls back to 18dp. When no footer exists yet, the value is only stored
		// for createFooterView.
		this.footerIconSize = footerIconSize <= 0 ? CommonUtil.dp2pxInt(getContext(), 18) : footerIconSize;
		ImageView footerIconView = getFooterIconView();
		if (footerIconView != null) {
			ViewGroup.LayoutParams lp = footerIconView.getLayoutParams();
			lp.width = this.footerIconSize;
			lp.height = this.footerIconSize;
			footerIconView.setLayoutParams(lp);
		}
	}

	public void setFooterVerticalPadding(int footerPaddingTop, int footerPaddingBottom) {
		this.footerPaddingTop = footerPaddingTop;
		this.footerPaddingBottom = footerPaddingBottom;
		// Without a footer the padding is only stored and applied when createFooterView builds
		// one.
		if (listView != null && listView.getFooterView() != null) {
			listView.getFooterView().setPadding(0, footerPaddingTop, 0, footerPaddingBottom);
		}
	}

	public TextView getFooterTextView() {
		return listView == null ? null : listView.getFooterTextView();
	}

	public ImageView getFooterIconView() {
		return listView == null ? null : listView.getFooterIconView();
	}
}
