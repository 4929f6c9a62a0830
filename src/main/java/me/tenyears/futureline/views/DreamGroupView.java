package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.MultiSplitRefreshListView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.DreamGroupAdapter;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * The view that show the list of DreamGroups. It can swipe to another
 * list that containing this user's DreamGroups by touch-move.
 */
public class DreamGroupView extends MultiSplitRefreshListView implements
		RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener,
		SplitRefreshListView.OnLoadMoreListener {

	/** Used to show the empty group datas */
	private TextView emptyView;
	private List<DreamGroup> groupList = new ArrayList<>();
	private List<DreamGroup> selfGroupList = new ArrayList<>();
	private ListView groupListView;
	private ListView selfGroupListView;
	private DreamGroupAdapter adapter;
	private DreamGroupAdapter selfAdapter;
	private RadioGroup buttonGroup;
	/** Keeps a tab button switch and the following onPageSelected from triggering each other */
	private TenYearsConst.SwitchType switchType;

	private boolean hasMore;
	private boolean hasMoreSelf;
	private boolean selfLoaded;	//To indicate whether the self DreamGroup list has been loaded

	/**
	 * Only the pull-to-switch path depends on this listener, so it is registered only when a token
	 * exists; without a token the second list stays unreachable by swiping.
	 */
	@SuppressWarnings("deprecation")
	public DreamGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);

		//If not logged in, can not switch to the selfGroup
		if(RuntimeInfo.getToken(context) != null) {
			setPullSwitchable(true);

			getListParent().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// A button press already moved the pager, so this selection only clears the
					// flag. Checking the button again here would start a second switch.
					if (switchType == TenYearsConst.SwitchType.ByButton) {
						switchType = TenYearsConst.SwitchType.None;
					} else {
						// Set before checking the button so onCheckedChanged sees ByPull and does
						// not move the pager a second time.
						switchType = TenYearsConst.SwitchType.ByPull;
						((RadioButton) buttonGroup.getChildAt(position)).setChecked(true);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageScrollStateChanged(int state) {}
			});
		}
	}

	/**
	 * You must call this method
	 */
	@SuppressLint("InflateParams")	// Ignore this warning
	public void init() {
		//Init the empty view
		emptyView = (TextView)LayoutInflater.from(getContext()).inflate(
				R.layout.default_empty_view, null);

		// Index 0 always holds all groups and index 1 holds the user's own groups. Every
		// showAll/getCurrentListViewIndex test relies on this mapping.
		groupListView = getListViewAt(0);
		selfGroupListView = getListViewAt(1);

		initList();
		setEmptyView(emptyView);
	}

	private void initList() {
		final Context context = getContext();
		View header		=	addHeaderView(R.layout.dream_group_header);
		buttonGroup	=	(RadioGroup)header.findViewById(R.id.buttonGroup);
		adapter		=	new DreamGroupAdapter(context, groupList, false);
		selfAdapter	=	new DreamGroupAdapter(context, selfGroupList, true);

		int paddingStartEnd = CommonUtil.dp2pxInt(context, 10);

		setOnRefreshListener(this);
		setOnLoadMoreListener(this);

		groupListView.setDivider(null);
		groupListView.setDividerHeight(0);
		groupListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		groupListView.setPadding(paddingStartEnd, 0, paddingStartEnd, 0);
		groupListView.setAdapter(adapter);

		selfGroupListView.setDivider(null);
		selfGroupListView.setDividerHeight(0);
		selfGroupListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		selfGroupListView.setPadding(paddingStartEnd, 0, paddingStartEnd, 0);
		selfGroupListView.setAdapter(selfAdapter);

		buttonGroup.setOnCheckedChangeListener(this);

		// Posted so it runs after the current layout pass. Example: at density 2, start is -160px
		// and end is (25+24)dp = 98px.
		header.post(new Runnable() {

			@Override
			public void run() {
				//Empirical tuning
				int distance = CommonUtil.dp2pxInt(context, 25);
				int start = -CommonUtil.dp2pxInt(context, 80);
				int end = distance + CommonUtil.dp2pxInt(context, 24);

				getRefreshView().setProgressViewOffset(false, start, end);
			}
		});
	}

	/**
	 * Shows the empty view with a loading or "no data" text; it is only
	 * visible when the current list has no datas
	 * @param loading	Whether is loading datas from server
	 */
	private void showEmptyView(boolean loading) {
		// The text is set every time, but the view is shown only while the visible list is empty.
		emptyView.setText(loading ? R.string.loading_data : R.string.no_dream_group_datas);

		List<DreamGroup> currentGroupList = getCurrentListViewIndex() == 0 ? 
				groupList : selfGroupList;

		emptyView.setVisibility(	currentGroupList.isEmpty() ? 
									View.VISIBLE : 
									View.GONE);
	}

	/**
	 * 加载数据
	 * @param loadMore	是否是加载更多数据，如果是false，则代表刷新该页面
	 */
	@SuppressWarnings("unchecked")
	public void load(final boolean loadMore) {
		showEmptyView(true);

		final Context context = getContext();
		// Captured at request time, so a response lands in the list that was visible when the
		// request was sent, even if the user has switched since.
		final boolean showAll = getCurrentListViewIndex() == 0;
		final List<DreamGroup> currentGroupList = showAll ? groupList : selfGroupList;

		long timestamp;
		int size = currentGroupList.size();
		// Paging uses the last item's timestamp as the cursor. A refresh, or a load-more on an
		// empty list, starts from the current time in seconds.
		if(loadMore && size != 0) {
			timestamp = currentGroupList.get(size - 1).getTimestamp();
		} else {
			timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
		}
		
		ActionProperty actionProperty = new ActionProperty(
				context, R.xml.action_dream_groups);

		// Arguments are token, list type ("0" all, "1" self), cursor and a page size of 20.
		actionProperty.fillArgumentValues(	RuntimeInfo.getToken(context), 
											showAll ? "0" : "1",
											String.valueOf(timestamp),
											"20", null);
		
		ApiAction<List<DreamGroup>> action 
			= new ApiAction<List<DreamGroup>>(
				context,
				actionProperty,
				new ApiAction.OnSuccessListener<List<DreamGroup>>() {

					@Override
					public void onSuccess(ApiAction<List<DreamGroup>> action,
							final ApiResponse<List<DreamGroup>> response) {
						((Activity)context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshGroupList(	response.getData(), 
													loadMore, 
													response.isHasMore(), 
													showAll);
								onLoadFinished(showAll, loadMore);
							}
						});
					}
				},
				new ApiAction.OnFailListener<List<DreamGroup>>() {

					@Override
					public void onFail(ApiAction<List<DreamGroup>> action) {
						onLoadFinished(showAll, loadMore);
					}

					@Override
					public void onEmpty(ApiAction<List<DreamGroup>> action) {
						onLoadFinished(showAll, loadMore);
					}
				});

		action.execute(new TypeReference<ApiResponse<List<DreamGroup>>>(){});
	}

	private void refreshGroupList(	List<DreamGroup> newGroupList, 
									boolean append,
									boolean hasMoreList, 
									boolean showAll) {
		// A null payload leaves both the list and its hasMore flag unchanged.
		if(newGroupList != null) {
			boolean shouldNotify	= true;
			// An empty page always ends paging, whatever flag the server sent.
			hasMoreList				= newGroupList.isEmpty() ? false : hasMoreList;
			DreamGroupAdapter currentAdapter 
									= showAll ? this.adapter : this.selfAdapter;
			List<DreamGroup> currentGroupList 
									= showAll ? this.groupList : this.selfGroupList;

			//Update the hasMore property
			if(showAll) {
				this.hasMore = hasMoreList;
			}else {
				this.hasMoreSelf = hasMoreList;
			}
			
			//If reload this list, clear the old datas
			if(!append) {
				// A refresh clears the list even when the new page is empty, so the empty view
				// then shows.
				currentGroupList.clear();
			}else {
				//When append but there is no more datas, show error message
				if(newGroupList.isEmpty()) {
					// An empty load-more page keeps the list as it is and only shows a toast.
					shouldNotify = false;
					ToastUtil.showNoMoreDatasInfo(getContext());
				}
			}

			if(shouldNotify) {
				currentGroupList.addAll(newGroupList);
				currentAdapter.notifyDataSetChanged();
			}
		}
	}

	private void onLoadFinished(boolean showAll, boolean loadMore) {
		onRefreshComplete();
		// Bottom loading stays enabled only while the requesting list still has more pages.
		setBottomRefreshEnabledAt(	(showAll ? 0 : 1), 
									showAll ? hasMore : hasMoreSelf);

		showEmptyView(false);
	}

	/**
	 * Used to react to the buttonGroup's click
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.btnSelfGroup) {
			Context context = getContext();
			if(RuntimeInfo.getToken(context) == null) {
				ToastUtil.showWarningToast(context, R.string.login_first);

				// The listener is detached so the programmatic revert to all groups does not
				// re-enter this method.
				buttonGroup.setOnCheckedChangeListener(null);
				buttonGroup.check(R.id.btnAllGroup);
				buttonGroup.setOnCheckedChangeListener(this);
				return;
			}

			onRefreshComplete();
			// After a pull the pager is already on this page, so it is not moved again.
			if (switchType != TenYearsConst.SwitchType.ByPull) {
				switchType = TenYearsConst.SwitchType.ByButton;
				showListView(1, true);
			}

			showEmptyView(!selfLoaded);

			//If not loaded, load datas, else do nothing
			if(!selfLoaded) {
				load(false);

				// Set once the request is issued, not when it succeeds. Later tab switches never
				// reload this list, even after a failed first load; only a refresh does.
				selfLoaded = true;
			}

		}else if(checkedId == R.id.btnAllGroup) {
			onRefreshComplete();
			if (switchType != TenYearsConst.SwitchType.ByPull) {
				switchType = TenYearsConst.SwitchType.ByButton;
				showListView(0, true);
			}

			showEmptyView(false);

		}
		// Reset on every path so the next switch starts with no source recorded.
		switchType = TenYearsConst.SwitchType.None;
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	/**
	 * 当上拉时执行该方法，加载更多
	 */
	@Override
	public void onLoadMore() {
		int listIndex = getCurrentListViewIndex();
		// && binds tighter than ||, so each list is checked against its own flag.
		if(		listIndex == 0 && !hasMore
				|| 
				listIndex == 1 && !hasMoreSelf) {

			ToastUtil.showNoMoreDatasInfo(getContext());
			
			//Have not loaded more datas, then also reset the arrow of SwipeLoadListView
			post(new Runnable() {
				
				@Override
				public void run() {
					onRefreshComplete();
				}
			});
		} else {
			load(true);
		}
	}

	/**
	 * Called when a new DreamGroup has been added by the user.
	 * @param changedDreamGroup: 新添加的DreamGroup
	 */
	public synchronized void onDreamGroupAdded(DreamGroup changedDreamGroup) {
		// A null adapter means init() has not run, and the event is dropped. The self list is
		// updated only if it was ever loaded.
		if(adapter != null) {
			groupList.add(0, changedDreamGroup);
			adapter.notifyDataSetChanged();
		}

		if(selfLoaded) {
			selfGroupList.add(0, changedDreamGroup);
			selfAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called when some user(contains the current user) joined some DreamGroup
	 * @param dreamGroup	The DreamGroup which has been changed
	 */
	public synchronized void onDreamGroupJoined(DreamGroup dreamGroup){
		if(adapter != null) {
			onDreamGroupChanged(dreamGroup, false, adapter, groupList);
		}
		
		if(selfLoaded) {
			boolean exist = false;
			for(DreamGroup changedGroup : selfGroupList) {
				if(changedGroup.getId() == dreamGroup.getId()) {
					exist = true;
					break;
				}
			}
			if(exist) {
				onDreamGroupChanged(dreamGroup, false, selfAdapter, selfGroupList);
			}else {
				// A group the user joined that is not yet in the self list goes to the top.
				selfGroupList.add(0, dreamGroup);
				selfAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 当某些用户（包括自己）参与/退出/删除了某个Group时调用
	 * @param changedDreamGroup	发生了变化的DreamGroup
	 * @param deleted	为了兼容join/quit以及delete三个操作
	 */
	public synchronized void onDreamGroupChanged(	DreamGroup changedDreamGroup, 
													boolean deleted) {
		if(adapter != null) {
			onDreamGroupChanged(changedDreamGroup, deleted, adapter, groupList);
		}

		if(selfLoaded) {
			// A group the user is no longer joined in is removed from the self list
			deleted	=	deleted ? true : !changedDreamGroup.isJoined();
			onDreamGroupChanged(changedDreamGroup, deleted, selfAdapter, selfGroupList);

			//If deleted/quit, and no item now, show empty view
			if(deleted && getCurrentListViewIndex() == 1 && selfGroupList.isEmpty()) {
				showEmptyView(false);
			}
		}
	}

	private void onDreamGroupChanged(	DreamGroup changedDreamGroup, 
										boolean deleted,
										DreamGroupAdapter adapter,
										List<DreamGroup> groupList) {
		// Only the first entry with a matching id is replaced or removed. Nothing changes if no
		// entry matches.
		int index = 0, deleteIndex = -1;
		for(DreamGroup dreamGroup : groupList) {
			if(dreamGroup.getId() == changedDreamGroup.getId()) {
				deleteIndex = index;
				break;
			}
			index++;
		}
		if(deleteIndex >= 0) {
			if(deleted) {
				groupList.remove(deleteIndex);
			}else {
				// index equals deleteIndex here because the loop breaks on the match.
				groupList.set(index, changedDreamGroup);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
