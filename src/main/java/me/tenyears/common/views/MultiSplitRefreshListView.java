/*
 * Puts several RefreshableListView pages inside a LimitedViewPager so they share the header
 * refresh and footer settings inherited from SplitRefreshListView. init wraps the pager in a
 * FrameLayout (listParent) inside contentView, builds the pages through createListViews and
 * attaches an adapter that shows the list views themselves as pages. Selecting another page stops
 * refreshing and loading more. Footer setters store the value in the inherited field and push it
 * to every page. The parent's single-list accessors return null or do nothing here; index-taking
 * variants replace them and ignore out-of-range indexes.
 */
package me.tenyears.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.R;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;

/**
 * 能够将多个ListView都放到ViewPager中的下拉刷新ListView
 * 在进行ListView切换后，会强制停止刷新和加载更多
 *
 */
public class MultiSplitRefreshListView extends
		SplitRefreshListView {

	// view pager
	private LimitedViewPager viewPager;

	/**
	 * Number of pages; setListViewCount keeps it at 1 or more.
	 */
	private int listViewCount;

	/**
	 * Created before super.init so the overridden footer setters, which loop over it, never meet a
	 * null list if the parent calls them while it initialises.
	 */
	private List<RefreshableListView> listViews;

	/**
	 * Holds only the attribute value until init hands it to the pager; afterwards isPullSwitchable
	 * reads the pager, not this field.
	 */
	private boolean pullSwitchable;

	public MultiSplitRefreshListView(Context context) {
		super(context);
	}

	public MultiSplitRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSplitRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init(AttributeSet attrs) {
		listViews = new ArrayList<RefreshableListView>();
		super.init(attrs);
		// The pager exists only after super.init returns, so setListViewCount skips rebuilding
		// pages until then.
		viewPager = new LimitedViewPager(getContext(), null);
		viewPager.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// 禁用边缘效果
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// The inherited listParent holds only the pager; setEmptyView relies on it having exactly
		// one child.
		listParent = new FrameLayout(getContext());
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		listParent.setLayoutParams(lp);
		listParent.addView(viewPager);
		contentView.addView(listParent);

		// Builds the pages once, now that the pager exists, using the count already stored.
		resetListViews();

		// Passes the stored attribute value to the pager.
		setPullSwitchable(pullSwitchable);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Refresh and load-more state belong to the page being left, so both are ended as
				// soon as another page is selected.
				setRefreshing(false);
				loadMoreFinished();
			}
		});
	}
	
	@Override
	protected void parseAttributes(Context context, AttributeSet attrs) {
		super.parseAttributes(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultiSplitRefreshListView);
		try {
			// A missing list_count gives 0, which setListViewCount turns into 1; pull_switchable
			// defaults to true, and any error while reading is ignored.
			int listCount = ta.getInteger(R.styleable.MultiSplitRefreshListView_list_count, 0);
			setListViewCount(listCount);
			pullSwitchable = ta.getBoolean(R.styleable.MultiSplitRefreshListView_pull_switchable, true);
		} catch (Throwable e) {
		} finally {
			ta.recycle();
		}
	}

	@Deprecated
	@Override
	protected RefreshableListView createListView() {
		// Pages come from createListView(int) instead, so this returns null.
		return null;
	}

	/**
	 * Subclass hook for building page index; by default the index is ignored, and each page uses
	 * this view as its Refreshable with header handling on.
	 */
	protected RefreshableListView createListView(int listViewIndex) {
		return new RefreshableListView(getContext(), this, true);
	}
	
	protected List<RefreshableListView> createListViews() {
		List<RefreshableListView>  listViews = new ArrayList<RefreshableListView>();
		for (int i = 0; i < listViewCount; i++) {
			RefreshableListView listView = createListView(i);
			// Each new page starts with its footer set according to enableAllBottomRefresh.
			resetFooterView(listView, enableAllBottomRefresh);
			
			listViews.add(listView);
		}
		return listViews;
	}

	/**
	 * Replaces every page and sets a fresh adapter, so per-page settings such as
	 * setBottomRefreshEnabledAt or the empty view must be applied again after a rebuild.
	 */
	private void resetListViews() {
		listViews.clear();
		listViews.addAll(createListViews());
		viewPager.setAdapter(new ListPagerAdapter());
	}

	public void showListView(int index, boolean smoothScroll) {
		int currentIndex = getCurrentListViewIndex();
		// Ignored when the index is already shown or out of range; with 3 pages, index 3 or -1
		// does nothing.
		if (currentIndex != index && index >= 0 && index < listViews.size()) {
			viewPager.setCurrentItem(index, smoothScroll);
		}
	}

	@Override
	public void setEmptyView(View emptyView) {
		// 仅在listParent已创建且只含ViewPager时生效
		if (listParent == null || listParent.getChildCount() != 1) {
			return;
		}
		super.setEmptyView(emptyView);
		// 所有子列表共用同一个空视图
		if (listViews != null && !listViews.isEmpty()) {
			for (ListView listView : listViews) {
				listView.setEmptyView(emptyView);
			}
		}
	}

	@Override
	public void setFooterLoadingInfo(String footerLoadingInfo) {
		// Null falls back to the loading-more string resource; the stored value is then given to
		// every page.
		this.footerLoadingInfo = footerLoadingInfo;
		if (this.footerLoadingInfo == null) {
			this.footerLoadingInfo = ResourceUtil.getString(getContext(),
					R.string.common_loading_more);
		}
		for (RefreshableListView listView : listViews) {
			listView.setFooterLoadingInfo(this.footerLoadingInfo);
		}
	}

	@Override
	public void setFooterIcon(Drawable icon) {
		footerIcon = icon;
		for (RefreshableListView listView : listViews) {
			ImageView footerIconView = listView.getFooterIconView();
			if (footerIconView != null) {
				footerIconView.setImageDrawable(icon);
				footerIconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	@Override
	public void setFooterIconSize(int size) {
		// Zero or negative sizes become 18dp converted to pixels.
		footerIconSize = size <= 0 ? CommonUtil.dp2pxInt(getContext() , 18f) : size;
		for (RefreshableListView listView : listViews) {
			ImageView footerIconView = listView.getFooterIconView();
			if (footerIconView != null) {
				ViewGroup.LayoutParams lp = footerIconView.getLayoutParams();
				lp.width = footerIconSize;
				lp.height = footerIconSize;
				footerIconView.setLayoutParams(lp);
			}
		}
	}

	@Override
	public void setFooterVerticalPadding(int paddingTop, int paddingBottom) {
		footerPaddingTop = paddingTop;
		footerPaddingBottom = paddingBottom;
		for (RefreshableListView listView : listViews) {
			ViewGroup footerView = listView.getFooterView();
			if (footerView != null) {
				// Left and right footer padding are always set to 0.
				footerView.setPadding(0, paddingTop, 0, paddingBottom);
			}
		}
	}

	@Deprecated
	@Override
	public boolean isBottomRefreshEnabled() {
		// Bottom refresh is tracked per page; use isBottomRefreshEnabledAt.
		return false;
	}

	@Deprecated
	@Override
	public void setBottomRefreshEnabled(boolean bottomRefresh) {

	}

	/**
	 * 指定列表是否可以底部刷新
	 */
	public boolean isBottomRefreshEnabledAt(int index) {
		if (index >= 0 && index < listViews.size()) {
			// True only while that page's footer refresh view is attached to it.
			return listViews.get(index).isBottomRefreshViewAdded();
		}
		return false;
	}

	public void setBottomRefreshEnabledAt(int index, boolean bottomRefresh) {
		if (index >= 0 && index < listViews.size()) {
			RefreshableListView listView = listViews.get(index);
			resetFooterView(listView, bottomRefresh);
		}
	}

	public boolean isPullSwitchable() {
		return viewPager.isSwitchable();
	}

	public void setPullSwitchable(boolean pullSwitchable) {
		viewPager.setSwitchable(pullSwitchable);
	}

	public int getListViewCount() {
		return listViewCount;
	}

	public void setListViewCount(int listViewCount) {
		// For example 0 or -2 becomes 1; when the pager already exists, all pages are rebuilt.
		this.listViewCount = listViewCount <= 0 ? 1 : listViewCount;
		if (viewPager != null) {
			resetListViews();
		}
	}

	public LimitedViewPager getListParent() {
		// Returns the pager itself, not the FrameLayout stored in listParent.
		return viewPager;
	}

	@Deprecated
	@Override
	public TextView getFooterTextView() {
		return null;
	}

	public TextView getFooterTextViewAt(int index) {
		if (index >= 0 && index < listViews.size()) {
			return listViews.get(index).getFooterTextView();
		}
		return null;
	}

	@Deprecated
	@Override
	public ImageView getFooterIconView() {
		return null;
	}

	public ImageView getFooterIconViewAt(int index) {
		if (index >= 0 && index < listViews.size()) {
			return listViews.get(index).getFooterIconView();
		}
		return null;
	}

	@Deprecated
	@Override
	public ListView getListView() {
		return null;
	}

	public ListView getListViewAt(int index) {
		if (index >= 0 && index < listViews.size()) {
			return listViews.get(index);
		}
		return null;
	}

	@Override
	public ListView getCurrentListView() {
		// The page index comes from the pager's current item.
		return listViews.isEmpty() ? null : listViews.get(getCurrentListViewIndex());
	}
	
	public int getCurrentListViewIndex() {
		return viewPager.getCurrentItem();
	}

	/**
	 * Each page's key object is the list view itself, so isViewFromObject is a plain identity
	 * check.
	 */
	private class ListPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Adds the existing list view to the pager and returns it as the key; destroyItem
			// removes that same view.
			View view = listViews.get(position);
			((ViewPager) container).addView(view);
			return view;
		}

	}
}
