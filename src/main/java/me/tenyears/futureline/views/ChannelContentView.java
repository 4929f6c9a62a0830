/*
 * Shows three paged lists (feeds, dreams and users) for one channel, kept in step with an
 * activity's radio group and a sliding thumb indicator under it. init must run after construction;
 * it wires the lists, adapters and radio group. Pull-to-refresh and load-more both go through
 * load, which picks the request for the current page and fills the matching list through
 * refreshList and onLoadFinished. The dream and user pages are fetched only when their button is
 * first checked. The public on...Changed/Updated methods patch items in place when they are edited
 * or deleted elsewhere.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.MultiSplitRefreshListView;
import me.tenyears.common.views.RefreshableListView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.common.views.ViewPager;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.DreamCardAdapter;
import me.tenyears.futureline.adapters.DreamerCardAdapter;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.SwitchType;
import me.tenyears.futureline.utils.RuntimeInfo;

public class ChannelContentView extends MultiSplitRefreshListView 
		implements RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener,
		SplitRefreshListView.OnLoadMoreListener {
	private enum ContentType {Feed, Dream, User}
	
	private Activity activity;
	private List<Feed> feedList;
	private List<Dream> dreamList;
	private List<User> dreamerList;
	private BaseAdapter feedAdapter, dreamAdapter, dreamerAdapter;
	private ListView feedListView, dreamListView, dreamerListView;
	private TextView emptyView;
	private RadioGroup buttonGroup;
	private View thumbView;
	/**
	 * Marks whether the current page change came from a button or a swipe, so that the button
	 * listener and the page listener do not keep re-triggering each other.
	 */
	private SwitchType switchType;
	private Channel channel;
	
	/**
	 * Per-list flags from the last response; onLoadMore reads them to decide whether to request
	 * another page.
	 */
	private boolean hasMoreFeed, hasMoreDream, hasMoreDreamer; 
	/**
	 * Set once the first load of the dream or user page has been started, so later button checks
	 * do not reload it.
	 */
	private boolean dreamLoaded, dreamerLoaded;
	
	public ChannelContentView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity)context;
		feedList = new ArrayList<Feed>();
		dreamList = new ArrayList<Dream>();
		dreamerList = new ArrayList<User>();

		getListParent().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				// A button-driven switch has already updated the radio group, so only the flag is
				// reset. For a swipe, ByPull is set before checking the button, so
				// onCheckedChanged does not call showListView again.
				if (switchType == SwitchType.ByButton) {
					switchType = SwitchType.None;
				} else {
					switchType = SwitchType.ByPull;
					((RadioButton) buttonGroup.getChildAt(position)).setChecked(true);
				}
			}
		});
	}
	
	@SuppressLint("InflateParams") 
	public void init(Channel channel) {
		this.channel = channel;
		LayoutInflater inflater = LayoutInflater.from(activity);
		emptyView = (TextView)inflater.inflate(R.layout.default_empty_view, null);
		feedListView = getListViewAt(0);
		dreamListView = getListViewAt(1);
		dreamerListView = getListViewAt(2);
		buttonGroup = (RadioGroup)activity.findViewById(R.id.typeRadioGroup);
		thumbView = activity.findViewById(R.id.thumbView);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)thumbView.getLayoutParams();
		int w = CommonUtil.getScreenWidth(activity) / 3;
		// Centres the thumb within one third of the screen width; e.g. a 1080px screen gives w =
		// 360, and a 60px thumb gets a left margin of 150.
		lp.leftMargin = (w - lp.width) / 2;
		buttonGroup.setOnCheckedChangeListener(this);
		
		initListView();
		
		emptyView.setPadding(0, 0, 0, CommonUtil.dp2pxInt(activity, 50));
		setEmptyView(emptyView);
	}
	
	private void initListView() {
		feedAdapter = new FeedAdapter(activity, feedList);
		dreamAdapter = new DreamCardAdapter(activity, dreamList);
		dreamerAdapter = new DreamerCardAdapter(activity, dreamerList);
		
		int leftRightPadding = CommonUtil.dp2pxInt(activity, 10);

		setOnRefreshListener(this);
		setOnLoadMoreListener(this);
		
		feedListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		feedListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
		feedListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		addSepHeaderView(feedListView, CommonUtil.dp2pxInt(activity, 0.1f));
		feedListView.setAdapter(feedAdapter);
		
		dreamListView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		dreamListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		dreamListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
		dreamListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		addSepHeaderView(dreamListView, CommonUtil.dp2pxInt(activity, 0.1f));
		dreamListView.setAdapter(dreamAdapter);
		
		dreamerListView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		dreamerListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		dreamerListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
		dreamerListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		addSepHeaderView(dreamerListView, CommonUtil.dp2pxInt(activity, 0.1f));
		dreamerListView.setAdapter(dreamerAdapter);
	}
	
	private void addSepHeaderView(ListView listView, int height) {
		View headerView = new View(activity);
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		listView.addHeaderView(headerView);
	}
	
	private void showEmptyView(boolean loading) {
		if (loading) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(R.string.loading_data);
		} else {
			// The empty hint is hidden whenever the current page's adapter, as returned by
			// CommonUtil.getListRealAdapter, has at least one item.
			ListAdapter adapter = CommonUtil.getListRealAdapter(getCurrentListView());
			if (adapter.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(R.string.default_empty_hint);
			}
		}
	}
	
	@Override
	protected RefreshableListView createListView(int index) {
		Context context = getContext();
		final Drawable shadow = ResourceUtil.getDrawable(context, R.drawable.grey_shadow_sep);
		final int shadowHeight = CommonUtil.dp2pxInt(context, 3);
		// Each page's list paints a 3dp shadow drawable across its top edge after its normal
		// drawing.
		return new RefreshableListView(context, this, false) {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);

				shadow.setBounds(0, 0, getWidth(), shadowHeight);
				shadow.draw(canvas);
			}
		};
	}
	
	public void load(final boolean loadMore) {
		String token = RuntimeInfo.getToken(activity);
		List<?> list;
		TypeReference<?> typeRef;
		ActionProperty property;
		int startIndex;
		ContentType type = ContentType.Feed;
		
		switch (getCurrentListViewIndex()) {
			case 1:
				list = dreamList;
				typeRef = new TypeReference<ApiResponse<List<Dream>>>(){};
				type = ContentType.Dream;
				// When loading more, the request starts after the items already held; e.g. 40
				// loaded dreams give startIndex 40 and a page size of 20.
				startIndex = (loadMore ? dreamAdapter.getCount() : 0);
				property = new ActionProperty(activity, R.xml.action_discover, "dreams");
				property.fillArgumentValues(token, "0", String.valueOf(startIndex), "20", null, null,
					String.valueOf(channel.getId()));
				break;
			case 2:
				list = dreamerList;
				typeRef = new TypeReference<ApiResponse<List<User>>>(){};
				type = ContentType.User;
				startIndex = (loadMore ? dreamerAdapter.getCount() : 0);
				property = new ActionProperty(activity, R.xml.action_discover, "users");
				property.fillArgumentValues(token, "0", String.valueOf(startIndex), "20", null, null, 
					String.valueOf(channel.getId()));
				break;
			default:		
				list = feedList;
				typeRef = new TypeReference<ApiResponse<List<Feed>>>(){};
				type = ContentType.Feed;
				startIndex = (loadMore ? feedAdapter.getCount() : 0);
				property = new ActionProperty(activity, R.xml.action_feeds, "feedsHot");
				// The feed request passes one argument fewer than the discover requests, so the
				// argument order follows each action's own definition.
				property.fillArgumentValues(token, "0", String.valueOf(startIndex), "20", null, 
					String.valueOf(channel.getId()));
				break;
		}
		
		// The loading hint shows only when the list has no items yet; during a refresh of a filled
		// list it stays as it is.
		if (list.isEmpty()) {
			showEmptyView(true);
		}

		// finalType is captured for the callbacks so they update the list that was requested, even
		// if the user has switched pages in the meantime.
		final ContentType finalType = type;
		ApiAction<List<RootObject>> action = new ApiAction<List<RootObject>>(activity, property,
				new ApiAction.OnSuccessListener<List<RootObject>>() {
			@Override
			public void onSuccess(ApiAction<List<RootObject>> action, ApiResponse<List<RootObject>> apiResponse) {
				refreshList(apiResponse.getData(), loadMore, apiResponse.isHasMore(), finalType);
				onLoadFinished(finalType, loadMore);
			}
		}, new ApiAction.OnFailListener<List<RootObject>>() {
			@Override
			public void onFail(ApiAction<List<RootObject>> action) {
				onLoadFinished(finalType, loadMore);
			}
			
			@Override
			public void onEmpty(ApiAction<List<RootObject>> action) {
				onLoadFinished(finalType, loadMore);
			}
		});
		
		action.execute(typeRef);
	}
	
	@SuppressWarnings("unchecked")
	private <E> void refreshList(List<E> dataList, boolean loadMore, boolean hasMore, ContentType type) {
		// A null data list changes nothing; onLoadFinished still runs afterwards.
		if (null != dataList) {
			boolean notifyRefresh = true,
					realHasMore = dataList.isEmpty() ? false : hasMore;
			List<E> list;
			BaseAdapter baseAdapter;
			
			switch (type) {
				case Dream:
					baseAdapter = dreamAdapter;
					list = (List<E>)dreamList;
					hasMoreDream = realHasMore;
					break;
				case User:
					baseAdapter = dreamerAdapter;
					list = (List<E>)dreamerList;
					hasMoreDreamer = realHasMore;
					break;
				default:
					baseAdapter = feedAdapter;
					list = (List<E>)feedList;
					hasMoreFeed = realHasMore;
					break;
			}
			
			// A refresh replaces the list. A load-more that returns nothing shows the no-more
			// toast and leaves the list and adapter alone.
			if (!loadMore) {
				list.clear();
			} else if (dataList.isEmpty()) {
				notifyRefresh = false;
				ToastUtil.showNoMoreDatasInfo(activity);
			}
			
			if (notifyRefresh) {
				list.addAll(dataList);
				baseAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void onLoadFinished(ContentType type, boolean loadMore) {
		int index;
		boolean hasMore;
		
		switch (type) {
			case Dream:
				index = 1;
				hasMore = hasMoreDream;
				break;
			case User:
				index = 2;
				hasMore = hasMoreDreamer;
				break;
			default:
				index = 0;
				hasMore = hasMoreFeed;
				break;
		}
		
		// Ends both top and bottom refresh indicators, then enables bottom refresh on the loaded
		// page only while it has more data.
		onRefreshComplete();
		setBottomRefreshEnabledAt(index, hasMore);
		// Judged on the current page, which may not be the page that was just loaded.
		showEmptyView(false);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		onRefreshComplete();

		int w = group.getWidth() / 3;
		// The old offset is read before the switch moves the thumb, so the animation can start
		// from where the thumb was.
		float translationX = thumbView.getTranslationX();
		
		switch (checkedId) {
			case R.id.btnFeed:
				if (switchType != SwitchType.ByPull) {
					switchType = SwitchType.ByButton;
					showListView(0, true);
				}
				showEmptyView(false);
				thumbView.setTranslationX(0);
				break;
			case R.id.btnDream:
				if (switchType != SwitchType.ByPull) {
					switchType = SwitchType.ByButton;
					showListView(1, true);
				}
				// Shows the loading hint only for a first visit. Otherwise the hint depends on
				// whether the page already has items.
				showEmptyView(!dreamLoaded);
				if (!dreamLoaded) {
					load(false);
					// The flag is set right after the request starts, so it stays set even if that
					// request fails.
					dreamLoaded = true;
				}
				thumbView.setTranslationX(w);
				break;
			case R.id.btnUser:
				if (switchType != SwitchType.ByPull) {
					switchType = SwitchType.ByButton;
					showListView(2, true);
				}
				showEmptyView(!dreamerLoaded);
				if (!dreamerLoaded) {
					load(false);
					dreamerLoaded = true;
				}
				thumbView.setTranslationX(2 * w);
				break;
		}
		
		// Animates from the old position to the new one; e.g. going from the first to the third
		// tab with w = 360 moves the thumb from 0 to 720, so the animation starts at −720 relative
		// to it and slides to 0.
		TranslateAnimation ani = new TranslateAnimation((int)(translationX - thumbView.getTranslationX()), 0, 
			0, 0);
		ani.setDuration(300);
		thumbView.startAnimation(ani);
		
		// Cleared on every check change, so the next page selection is treated as a fresh event.
		switchType = SwitchType.None;
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	@Override
	public void onLoadMore() {
		// Without more data, no request is made; the bottom indicator is stopped in a posted task,
		// which runs after this listener has returned.
		final int index = this.getCurrentListViewIndex();
		if ((index == 0 && !hasMoreFeed)
				|| (index == 1 && !hasMoreDream)
				|| (index == 2 && !hasMoreDreamer)) {
			ToastUtil.showNoMoreDatasInfo(activity);
			// Stop the bottom refresh layout
			this.post(new Runnable() {	
				@Override
				public void run() {
					onRefreshComplete();		
				}
			});
		} else {
			this.load(true);
		}
	}
	
	public synchronized void onFeedChanged(Feed feed, boolean deleted) {
		int index = 0, pos = -1;
		RootObject ro;
		for (Feed f : feedList) {
			// Only the first matching feed is updated. Likes and stats are always copied; the
			// dream or plan detail is copied only when both feeds hold that same kind of data.
			if (f.isSameFeed(feed)) {
				pos = index;
				if (!deleted) {
					ro = f.getData();
					RootObject r  = feed.getData();
					f.copyLikeAndStats(r);
					
					if (ro instanceof Dream && r instanceof Dream) {
						f.setDream(feed.getFeedDream());
					} else if (f.isPlan() && feed.isPlan()) {
						f.copyPlanDetail(feed);
					}
				}
				break;
			}

			index++;
		}
		
		// The adapter is notified only when a match was found; an unknown feed changes nothing.
		if (pos >= 0) {
			if (deleted) {
				feedList.remove(pos);
			}
			feedAdapter.notifyDataSetChanged();
		}
	}
	
	private synchronized void onDreamDeleted(Dream dream) {
		final int size = feedList.size(), id = dream.getId();
		boolean changed = false;
		// Walks the list backwards so that removing an item does not shift the indices still to be
		// checked. Every feed whose dream has this id is removed, not just the first.
		for (int i = size - 1; i >= 0; i--) {
			if (feedList.get(i).getFeedDream().getId() == id) {
				feedList.remove(i);
				changed = true;
			}
		}
		if (changed) {
			feedAdapter.notifyDataSetChanged();
		}
	}
	
	public synchronized void onDreamChanged(Dream dream, boolean deleted) {
		int index = 0, pos = -1;
		for (Dream d : dreamList) {
			if (d.getId() == dream.getId()) {
				pos = index;
				if (!deleted) {
					// The incoming dream replaces the stored one but keeps the moods already
					// loaded for it.
					dream.setMoods(d.getMoods());
					dreamList.set(index, dream);
				}
				break;
			}
			
			index++;
		}

		if (pos >= 0) {
			if (deleted) {
				dreamList.remove(pos);
			}
			dreamAdapter.notifyDataSetChanged();
		}
		
		// A deleted dream is also removed from every feed that refers to it, even when it was not
		// in the dream list.
		if (deleted) {
			onDreamDeleted(dream);
		}
	}
	
	public synchronized void onUserUpdated(User user) {
		int index = 0, pos = -1;
		for (User u : dreamerList) {
			if (u.getId() == user.getId()) {
				pos = index;
				// Replaces the stored user with the updated one, keeping the dreams list loaded
				// for the old entry.
				user.setDreams(u.getDreams());
				dreamerList.set(index, user);
				break;
			}
			
			index++;
		}
		
		if (pos >= 0) {
			dreamerAdapter.notifyDataSetChanged();
		}
	}
}
