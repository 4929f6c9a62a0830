/*
 * Wraps a list in a swipe-to-refresh layout and adds a bottom "load more" footer, a centered row
 * with an optional animated icon and a hint text. init reads the XML attributes into the footer
 * fields, then builds the RefreshableListView and, when bottom refresh is on, its footer. After
 * that, the setters push changes into the footer through the list view. loadMoreIfNeeded starts a
 * load-more when the last row is visible: it shows the footer, starts the animation, disables top
 * pull-to-refresh and notifies the OnLoadMoreListener. loadMoreFinished or onRefreshComplete must
 * follow to clear the loadingMore flag, hide the footer and restore top refresh.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;

public class SwipeRefreshListView extends LimitedSwipeRefreshLayout implements Refreshable {
	
	public static interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * True from loadMoreStart until loadMoreFinished; while set, loadMoreIfNeeded will not start a
	 * second load-more.
	 */
	private boolean loadingMore;
	private OnLoadMoreListener onLoadMoreListener;
	private RefreshableListView listView;
	protected String footerLoadingInfo;
	protected int footerIconSize, footerPaddingTop, footerPaddingBottom;
	protected Drawable footerIcon;
	/**
	 * enableBottomRefresh is read only in init; later toggles go through setBottomRefreshEnabled.
	 * topRefreshEnabled is the value setEnabled returns to after a load-more ends.
	 */
	protected boolean enableBottomRefresh, topRefreshEnabled;
	private Animation loadingAnimation;
	
	public SwipeRefreshListView(Context context) {
		super(context, null);
		// Without attributes parseAttributes is skipped, so every footer field keeps its Java
		// default: bottom refresh off, no icon, zero padding, no animation and no hint text.
		init(null);
	}

	public SwipeRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs, null);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		setColorSchemeResources(ResourceUtil.getDefaultColorSchemeResources());
		Context context = getContext();
		if (attrs != null) {
			// Runs before the list view exists, so the setters called inside only store values;
			// createFooterView and resetFooterView apply them later.
			parseAttributes(context, attrs);
		}
		listView = createListView();
		if (listView != null) {
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(listView);
			// Must come after the attributes are read, since the footer is built from the fields
			// they set.
			resetFooterView(listView, enableBottomRefresh);
		}
	}

	/**
	 * 解析属性
	 * @param context
	 * @param attrs
	 */
	protected void parseAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwipeRefreshListView);
		// If reading any attribute throws, the error is passed on to the caller; recycle still
		// always runs in finally.
		try {
			// 是否允许底部拉动刷新（即加载更多），默认true
			enableBottomRefresh = ta.getBoolean(R.styleable.SwipeRefreshListView_enable_bottom_refresh, true);
			
			// 顶部下拉刷新是否允许（父类中的方法），默认true
			topRefreshEnabled = ta.getBoolean(R.styleable.SwipeRefreshListView_top_refresh_enabled, true);
			// Applies the value to the layout at once through setEnabled. A missing icon size
			// reads as 0 below, which setFooterIconSize turns into 18dp.
			setTopRefreshEnabled(topRefreshEnabled);
			
			// 底部文本提示语
			setFooterLoadingInfo(ta.getString(R.styleable.SwipeRefreshListView_footer_loading_info));
			
			// 底部气泡
			footerIcon = ta.getDrawable(R.styleable.SwipeRefreshListView_footer_icon);
			// An icon is always set here, so the footer icon view starts visible whenever
			// attributes were given.
			footerIcon = footerIcon == null ? ResourceUtil.getDrawable(context, R.drawable.loading_gray) : footerIcon;
			
			// 底部气泡大小
			setFooterIconSize(ta.getDimensionPixelSize(R.styleable.SwipeRefreshListView_footer_icon_size, 0));
			
			// 底部上下padding
			int defaultTopBottomPadding = CommonUtil.dp2pxInt(context, 10);
			footerPaddingTop = ta.getDimensionPixelSize(R.styleable.SwipeRefreshListView_footer_padding_top, defaultTopBottomPadding);
			footerPaddingBottom = ta.getDimensionPixelSize(R.styleable.SwipeRefreshListView_footer_padding_bottom, defaultTopBottomPadding);
			
			// 加载更多动画
			int animationResid = ta.getResourceId(R.styleable.SwipeRefreshListView_loading_animation, R.anim.refresh_footer_rotate);
			// Loaded even without a custom resource; loadMoreStart plays it only when footerIcon
			// is also non-null.
			loadingAnimation = AnimationUtils.loadAnimation(getContext(), animationResid);
			
		} catch (Throwable e) {
			throw new RuntimeException("Failed to read SwipeRefreshListView attributes", e);
		} finally {
			ta.recycle();
		}
	}
	
	protected RefreshableListView createListView() {
		return new RefreshableListView(getContext(), this, false);
	}

	/**
	 * Builds a horizontal, centered row holding a square ImageView of footerIconSize with a 15dp
	 * right margin, followed by a 13sp text view. Both children are handed to the list view, so
	 * the setters and load-more code can reach them later.
	 */
	protected ViewGroup createFooterView(RefreshableListView listView) {
		Context context = getContext();
		LinearLayout footerView = new LinearLayout(context);
		// AbsListView.LayoutParams because the row is placed inside the list rather than in this
		// layout.
		footerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footerView.setOrientation(LinearLayout.HORIZONTAL);
		footerView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		footerView.setPadding(0, footerPaddingTop, 0, footerPaddingBottom); // 与列表项分离开
		
		// 底部气泡
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(footerIconSize, footerIconSize);
		ImageView footerIconView = new ImageView(context);
		lp.rightMargin = CommonUtil.dp2pxInt(context, 15);
		footerIconView.setLayoutParams(lp);
		footerIconView.setScaleType(ScaleType.FIT_CENTER);
		footerView.addView(footerIconView);
		if(footerIcon != null){
			footerIconView.setImageDrawable(footerIcon);
		} else {
			footerIconView.setVisibility(View.GONE);
		}
			
		// 底部提示语
		TextView footerTextView = new TextView(context);
		footerTextView.setGravity(Gravity.CENTER);
		footerTextView.setTextColor(0xff666666);
		footerTextView.setTextSize(13.0f);
		footerTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		footerView.addView(footerTextView);
		
		listView.setFooterTextView(footerTextView);
		listView.setFooterIconView(footerIconView);
		return footerView;
	}
	
	protected void resetFooterView(RefreshableListView listView, boolean bottomRefreshEnabled) {
		if (bottomRefreshEnabled) {
			// A footer is built only when the list has none yet; otherwise null is passed instead
			// of building another row.
			listView.addFooterRefreshView(listView.getFooterView() == null ? createFooterView(listView) : null);
			// Reapplies the stored hint text each time bottom refresh is turned on.
			listView.setFooterLoadingInfo(footerLoadingInfo);
		} else {
			listView.removeFooterRefreshView();
		}
	}
	
	@Override
	public void loadMoreIfNeeded(RefreshableListView listView) {
		// Fires only when no load-more or top refresh is running and the last adapter position is
		// visible. Example: with a count of 21, it starts once getLastVisiblePosition returns 20.
		if (listView.isBottomRefreshViewAdded() && !loadingMore && !isRefreshing() && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
			setEnabled(false); // 底部时，将下拉刷新禁用
			loadMoreStart();
		}
	}
	
	private void loadMoreStart() {
		// Set before the listener runs, so a scroll event during the callback cannot start another
		// load.
		loadingMore = true;
		// getListView returns the plain ListView type, so it is cast back to reach the footer
		// accessors.
		RefreshableListView listView = (RefreshableListView) getListView();
		if (listView != null) {
			// 显示底部视图
			listView.getFooterView().setVisibility(View.VISIBLE);
			// 启动动画
			if(footerIcon != null && loadingAnimation != null){
				listView.getFooterIconView().startAnimation(loadingAnimation);
			}
		}
		if (onLoadMoreListener != null) {
			// Called last, after the footer is showing. Until loadMoreFinished or
			// onRefreshComplete is called, load-more stays blocked and top refresh stays disabled.
			onLoadMoreListener.onLoadMore();
		}
	}
	
	public void loadMoreFinished() {
		loadingMore = false;
		RefreshableListView listView = (RefreshableListView) getListView();
		if (listView != null) {
			ViewGroup footerView = listView.getFooterView();
			if (footerView != null) {
				// INVISIBLE rather than GONE, so the footer row keeps its space in the list.
				footerView.setVisibility(View.INVISIBLE);
				if (footerIcon != null) {
					listView.getFooterIconView().clearAnimation(); // 停止动画
				}
			}
		}
		// Restores the stored choice rather than true, so a disabled top refresh stays disabled
		// after loading more.
		setEnabled(topRefreshEnabled);
	}
	
	public void onRefreshComplete() {
		// Ends both kinds of refresh in one call. With nothing in progress, it only hides the
		// footer and re-applies topRefreshEnabled.
		setRefreshing(false);
		loadMoreFinished();
	}

	/**
	 * Returns 0, and the header callbacks below are empty, so this view reacts to none of the
	 * header events.
	 */
	@Override
	public int getMaxTranslationY() {return 0;}

	@Override
	public void onHeaderMoveStarted() {}

	@Override
	public void onHeaderMoved(float translationY) {}

	@Override
	public void onHeaderMoveFinished() {}

	@Override
	public void onVerticalFling(boolean flingDown, float velocityY) {}

	/** 底部提示语 */
	public String getFooterLoadingInfo() {
		return footerLoadingInfo;
	}

	/** 底部提示语 */
	public void setFooterLoadingInfo(String footerLoadingInfo) {
		// A null value falls back to the default loading-more string, so the footer never shows
		// empty text.
		this.footerLoadingInfo = footerLoadingInfo == null ? ResourceUtil.getString(getContext(), R.string.common_loading_more) : footerLoadingInfo;
		if (listView != null) {
			listView.setFooterLoadingInfo(this.footerLoadingInfo);
		}
	}

	/** 底部气泡 */
	public Drawable getFooterIcon() {
		return footerIcon;
	}

	/** 底部气泡 */
	public void setFooterIcon(Drawable footerIcon) {
		this.footerIcon = footerIcon;
		if (listView != null) {
			ImageView footerIconView = listView.getFooterIconView();
			if (footerIconView != null) {
				footerIconView.setImageDrawable(footerIcon);
				// A null icon hides the icon view entirely (GONE), so the text centers alone.
				footerIconView.setVisibility(footerIcon == null ? View.GONE : View.VISIBLE);
			}
		}
	}

	/** 底部气泡大小 */
	public int getFooterIconSize() {
		return footerIconSize;
	}

	/** 底部气泡大小 */
	public void setFooterIconSize(int footerIconSize) {
		// Values of zero or less fall back to 18dp; for example, a missing attribute reads as 0
		// and becomes 18dp.
		this.footerIconSize = footerIconSize <= 0 ? CommonUtil.dp2pxInt(getContext(), 18) : footerIconSize;
		if (listView != null) {
			ImageView footerIconView = listView.getFooterIconView();
			if (footerIconView != null) {
				ViewGroup.LayoutParams lp = footerIconView.getLayoutParams();
				// Edits the existing LayoutParams in place; setLayoutParams then triggers the
				// relayout.
				lp.width = this.footerIconSize;
				lp.height = this.footerIconSize;
				footerIconView.setLayoutParams(lp);
			}
		}
	}

	/** 底部视图上内边距 */
	public int getFooterPaddingTop() {
		return footerPaddingTop;
	}

	/** 底部视图底内边距 */
	public int getFooterPaddingBottom() {
		return footerPaddingBottom;
	}

	/** 底部视图垂直方向内边距 */
	public void setFooterVerticalPadding(int footerPaddingTop, int footerPaddingBottom) {
		// Unlike the other setters, these values are applied as given, with no default for zero.
		this.footerPaddingTop = footerPaddingTop;
		this.footerPaddingBottom = footerPaddingBottom;
		if (listView != null) {
			ViewGroup footerView = listView.getFooterView();
			if (footerView != null) {
				footerView.setPadding(0, footerPaddingTop, 0, footerPaddingBottom);
			}
		}
	}

	/** 是否允许底部拉动刷新（即加载更多） */
	public boolean isBottomRefreshEnabled() {
		// Reports whether the list view has its footer attached, not the enableBottomRefresh
		// field.
		return listView.isBottomRefreshViewAdded();
	}

	/** 是否允许底部拉动刷新（即加载更多） */
	public void setBottomRefreshEnabled(boolean bottomRefreshEnabled) {
		// Leaves enableBottomRefresh unchanged; only the list view's footer state changes.
		resetFooterView(listView, bottomRefreshEnabled);
	}

	/** 顶部下拉刷新是否允许（父类中的方法） */
	public boolean isTopRefreshEnabled() {return topRefreshEnabled;}

	/** 顶部下拉刷新是否允许（父类中的方法） */
	public void setTopRefreshEnabled(boolean topRefreshEnabled) {
		this.topRefreshEnabled = topRefreshEnabled;
		// Applied to the layout immediately, and also used by loadMoreFinished to restore the
		// state.
		setEnabled(topRefreshEnabled);
	}
	
	/**
	 * 获取加载更多动画
	 */
	public Animation getLoadingAnimation() {
		return loadingAnimation;
	}

	/**
	 * 设置加载更多动画
	 */
	public void setLoadingAnimation(Animation loadingAnimation) {
		// Takes effect at the next loadMoreStart; an animation already running on the icon is not
		// replaced.
		this.loadingAnimation = loadingAnimation;
	}

	/**
	 * 加载更多监听器
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}
	
	@Override
	public SwipeRefreshLayout getRefreshView() {return this;}

	/** 底部提示语文本控件 */
	public TextView getFooterTextView() {
		// Returns null when no list view was created.
		return listView == null ? null : listView.getFooterTextView();
	}

	/** 底部气泡控件 */
	public ImageView getFooterIconView() {
		return listView == null ? null : listView.getFooterIconView();
	}

	public ListView getListView() {
		return listView;
	}
}
