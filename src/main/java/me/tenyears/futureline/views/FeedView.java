/*
 * Shows a pull-to-refresh, load-more list of feeds from one of two API actions, friend or hot,
 * chosen in init. init wires the adapter and listeners and must run before load, which reads the
 * adapter. load builds a paging cursor, and its success callback moves to the UI thread to merge
 * the page into feedList and then settle the refresh state. The public change handlers edit that
 * same list in place, so outside edits show without a reload.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AbstractFeedAdapter;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * Feed list view.
 */
public class FeedView extends SwipeRefreshListView implements
		SwipeRefreshListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Cast from the constructor context, so the view must be inflated with an Activity.
	 */
	private Activity activity;

	/**
	 * Backing list shared with the adapter; each change must be followed by notifyDataSetChanged
	 * before the rows redraw.
	 */
	private List<Feed> feedList;

	private boolean isFriendFeeds;

	private TextView emptyView;

	/**
	 * hasMoreFeeds gates the bottom load-more trigger; dataInited becomes true after the first
	 * successful response and is never reset here.
	 */
	private boolean hasMoreFeeds, dataInited;

	private AbstractFeedAdapter feedAdapter;

	private ListView listView;

	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (Activity) context;
		this.listView = this.getListView();
		this.feedList = new ArrayList<Feed>();
	}

	/**
	 * The empty view starts with no text, so nothing shows there until a load begins.
	 */
	public void init(boolean isFriendFeeds, TextView emptyView) {
		this.isFriendFeeds = isFriendFeeds;
		this.emptyView = emptyView;
		this.feedAdapter = new FeedAdapter(activity, this.feedList);
		this.setFooterVerticalPadding(CommonUtil.dp2pxInt(activity, 3),
				CommonUtil.dp2pxInt(activity, 10));
		this.setOnRefreshListener(this);
		this.setOnLoadMoreListener(this);
		this.listView.setDivider(new ColorDrawable(ResourceUtil.getColor(
				activity, R.color.main_grey_bg)));
		this.listView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
		this.listView.setBackgroundColor(ResourceUtil.getColor(
				this.activity, R.color.main_grey_bg));
		this.listView.setSelector(ResourceUtil.getDrawable(this.activity,
				R.color.transparent));
		this.listView.setAdapter(this.feedAdapter);
		emptyView.setText(null);
		this.listView.setEmptyView(emptyView);
	}

	/**
	 * Begin loading the feeds list.
	 * 
	 * @param loadMore
	 */
	public void load(final boolean loadMore) {
		if (this.emptyView != null) {
			this.listView.setEmptyView(this.emptyView);
			this.emptyView.setText(R.string.loading_data);
		}
		// Friend feeds page by time: a load-more with 20 feeds shown starts from item 19's
		// timestamp, and a fresh load starts from the current time in seconds. Hot feeds page by
		// position: a load-more with 40 feeds shown sends 40, and a refresh sends 0.
		int feedCount = this.feedAdapter.getCount();
		long start = 0;
		if (this.isFriendFeeds) {
			if (loadMore && feedCount != 0) {
				Feed lastFeed = (Feed) this.feedAdapter
						.getItem(feedCount - 1);
				start = lastFeed.getTimestamp();
			} else {
				start = Calendar.getInstance().getTimeInMillis() / 1000;
			}
		} else {
			if (loadMore) {
				start = feedCount;
			}
		}
		ActionProperty feedsActionProperty = new ActionProperty(this.activity,
				R.xml.action_feeds, this.isFriendFeeds ? "feedsFriends"
						: "feedsHot");
		feedsActionProperty.fillArgumentValues(
				RuntimeInfo.getToken(this.activity), "0", start + "", "20",
				null, null);

		ApiAction<List<Feed>> feedsAction = new ApiAction<List<Feed>>(
				this.activity, feedsActionProperty,
				new ApiAction.OnSuccessListener<List<Feed>>() {

					@Override
					public void onSuccess(ApiAction<List<Feed>> action,
							final ApiResponse<List<Feed>> response) {
						FeedView.this.dataInited = true;
						// The adapter and views are touched here, so this work is posted to the UI
						// thread.
						FeedView.this.activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								FeedView.this.refreshFeedsList(response.getData(),
										loadMore, response.isHasMore());
								FeedView.this.onLoadFinished(loadMore);
							}
						});
					}

				}, new ApiAction.OnFailListener<List<Feed>>() {

					@Override
					public void onFail(ApiAction<List<Feed>> action) {
						// On failure the list keeps its earlier items; only the indicator and the
						// empty text change.
						FeedView.this.onLoadFinished(loadMore);
					}

					@Override
					public void onEmpty(ApiAction<List<Feed>> action) {
						// An empty response is handled as a failure.
						this.onFail(action);
					}

				});
		feedsAction.execute(new TypeReference<ApiResponse<List<Feed>>>() {
		});
	}

	/**
	 * Refresh the feeds list.
	 * 
	 * @param moreFeedList
	 */
	private void refreshFeedsList(List<Feed> moreFeedList,
			boolean loadMore, boolean hasMore) {
		// A null page changes nothing, but onLoadFinished still runs afterward.
		if (moreFeedList != null) {
			boolean dataChanged = true;
			// An empty page always ends paging, whatever the server's hasMore flag says.
			this.hasMoreFeeds = moreFeedList.isEmpty() ? false : hasMore;
			// A refresh replaces the list. A load-more appends, and an empty load-more only shows
			// the no-more toast.
			if (!loadMore) {
				this.feedList.clear();
			} else if (moreFeedList.isEmpty()) {
				dataChanged = false;
				ToastUtil.showNoMoreDatasInfo(this.activity);
			}
			if (dataChanged) {
				this.feedList.addAll(moreFeedList);
				this.feedAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Action after data is loaded
	 * 
	 * @param loadMore
	 */
	private void onLoadFinished(boolean loadMore) {
		this.onRefreshComplete();
		// The bottom trigger is enabled only while more pages exist; the no-data text is seen only
		// when the adapter is empty.
		this.setBottomRefreshEnabled(this.hasMoreFeeds);
		if (this.emptyView != null) {
			this.emptyView.setText(R.string.no_feed_datas);
		}
	}

	/**
	 * On new feed added.
	 * 
	 * @param newFeed
	 */
	public synchronized void onFeedAdded(Feed newFeed) {
		this.feedList.add(0, newFeed);
		this.feedAdapter.notifyDataSetChanged();
	}

	/**
	 * On feed changed.
	 * 
	 * @param changedFeed
	 */
	public synchronized void onFeedChanged(Feed changedFeed, boolean deleted) {
		// removeIndex serves as the match position for both update and delete. Only the first
		// matching feed is touched.
		int removeIndex = -1, i = 0;
		for (Feed feed : this.feedList) {
			boolean isSameFeed = feed.isSameFeed(changedFeed);
			if (!isSameFeed) {
				i++;
			} else {
				// The existing object is updated rather than replaced: likes and stats always, the
				// dream only when both sides carry dream data, plan details only when both are
				// plans.
				if (!deleted) {
					RootObject feedData = feed.getData();
					RootObject newFeedData = changedFeed.getData();
					feed.copyLikeAndStats(newFeedData);
					if (feedData instanceof Dream
							&& newFeedData instanceof Dream) {
						feed.setDream(changedFeed.getFeedDream());
					} else if (feed.isPlan() && changedFeed.isPlan()) {
						feed.copyPlanDetail(changedFeed);
					}
				}
				removeIndex = i;
				break;
			}
		}
		if (removeIndex >= 0) {
			if (deleted) {
				this.feedList.remove(removeIndex);
			}
			this.feedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * When the dream deleted
	 * 
	 * @param deletedDream
	 */
	public synchronized void onDreamDeleted(Dream deletedDream) {
		int feedsCount = this.feedList.size();
		int deletedDreamId = deletedDream.getId();
		boolean dataChanged = false;
		// Walking backward keeps the indices of unvisited items valid while matches are removed.
		for (int i = feedsCount - 1; i >= 0; i--) {
			if (this.feedList.get(i).getFeedDream().getId() == deletedDreamId) {
				this.feedList.remove(i);
				dataChanged = true;
			}
		}
		if (dataChanged) {
			this.feedAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh() {
		this.load(false);
	}

	@Override
	public void onLoadMore() {
		if (!this.hasMoreFeeds) {
			ToastUtil.showNoMoreDatasInfo(this.activity);
			// The indicator is stopped in a posted runnable, so this runs after the current
			// callback returns.
			this.post(new Runnable() {

				@Override
				public void run() {
					FeedView.this.onRefreshComplete();
				}

			});
		} else {
			this.load(true);
		}
	}
	
	public boolean isDataInited() {
		return dataInited;
	}

}
