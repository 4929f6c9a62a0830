/*
 * Shows hot feeds in a non-scrolling grid under a title and sizes its content area so every row
 * fits. load requests "feedsHot" from the feeds action and, on success, runs onDataLoaded on the
 * UI thread. onDataLoaded sets the content height for two feeds per row and refills feedList, the
 * list handed to the adapter. onFeedChanged updates or removes a matching feed in that list and
 * then notifies the adapter.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.views.LimitedGridView;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.HotFeedActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.DiscoveryFeedAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * Discovery Module, hot feeds view;
 */
public class DiscoveryFeedView extends LinearLayout {

	private View contentView;
	private View emptyView;
	private LimitedGridView feedGridView;

	/**
	 * Handed to the adapter in init and only changed in place afterwards, never reassigned.
	 */
	private List<Feed> feedList;
	private DiscoveryFeedAdapter adapter;

	public DiscoveryFeedView(Context context) {
		super(context);
		init();
	}

	public DiscoveryFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		final Context context = getContext();

		View layout = LayoutInflater.from(context).inflate(R.layout.discovery_feed_view, this, true);

		final DiscoveryModuleTitle moduleTitle = (DiscoveryModuleTitle) layout.findViewById(R.id.moduleTitle);
		contentView = layout.findViewById(R.id.contentView);
		emptyView = layout.findViewById(R.id.emptyView);
		feedGridView = (LimitedGridView) layout.findViewById(R.id.feedList);
		feedList = new ArrayList<Feed>();
		// The view must live in an Activity context for this cast and the ones in the click
		// handlers.
		adapter = new DiscoveryFeedAdapter((Activity) context, feedList);
		moduleTitle.initTitle(
				R.drawable.icon_discovery_feed,
				R.string.nb_feed, CommonUtil.dp2pxInt(context, 7));
		// The grid does not scroll, so its rows only show because onDataLoaded sizes contentView
		// to hold them all.
		feedGridView.setScrollable(false);
		feedGridView.setAdapter(adapter);
		moduleTitle.setOnMoreClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HotFeedActivity.startActivity((Activity) context);
			}
		});
		adapter.setOnFeedClickListener(new DiscoveryFeedAdapter.OnFeedClickListener() {
			@Override
			public void onFeedClick(Feed feed) {
				FeedDetailActivity.startActivity((Activity) context, feed, false);
			}
		});
	}

	/**
	 * Load feed data from server;
	 */
	public void load(final DiscoveryFragment.OnDataLoadedListener listener) {
		final Context context = getContext();
		ActionProperty actionProperty = new ActionProperty(
				context, R.xml.action_feeds, "feedsHot");
		actionProperty.fillArgumentValues(
				RuntimeInfo.getToken(context),// token;
				"0",
				"0",
				"0",
				"1",
				null
			);
		ApiAction<List<Feed>> action = new ApiAction<List<Feed>>(
				context, actionProperty,
				new ApiAction.OnSuccessListener<List<Feed>>() {
			@Override
			public void onSuccess(ApiAction<List<Feed>> action,
					final ApiResponse<List<Feed>> response) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onDataLoaded(response.getData());
						if (listener != null) {
							listener.onDataLoaded(DiscoveryFeedView.this);
						}
					}
				});
			}
		}, null);
		action.setShowErrorInfo(false);
		action.execute(new TypeReference<ApiResponse<List<Feed>>>() {});
	}

	/**
	 * feeds must not be null, since its size is read for the height.
	 */
	private void onDataLoaded(final List<Feed> feeds) {
		feedGridView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		Context context = getContext();
		ViewGroup.LayoutParams contentViewLp = contentView.getLayoutParams();
		// Each row takes 258dp plus one vertical spacing; one spacing is taken off because only
		// the gaps between rows count. Five feeds give ceil(2.5) = 3 rows, so 3 rows and 2 gaps
		// plus padding.
		contentViewLp.height = (CommonUtil.dp2pxInt(context, 190 + 68) + feedGridView.getVerticalSpacing())
				* (int) Math.ceil((float)feeds.size() / 2) + contentView.getPaddingTop() + contentView.getPaddingBottom()
				- feedGridView.getVerticalSpacing();
		contentView.setLayoutParams(contentViewLp);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				feedList.clear();
				feedList.addAll(feeds);
				adapter.notifyDataSetChanged();
			}
		});
	}


	/**
	 * Notify the module that some feed has changed, modified or deleted;
	 * @param changedFeed
	 * @param deleted
	 */
	public synchronized void onFeedChanged(Feed changedFeed, boolean deleted) {
		// No adapter check is needed because init always creates it. Matching uses isSameFeed. An
		// edit changes the existing Feed object instead of replacing it: likes and stats are
		// copied, then the dream when both carry one, or the plan detail when both are plans. A
		// deletion removes by index after the loop, so the list is not changed while it is
		// iterated.
		int index = 0, targetIndex = -1;
		for (Feed feed : feedList) {
			if (feed.isSameFeed(changedFeed)) {
				targetIndex = index;
				if (deleted) {
					break;
				} else {
					// Do not override data;
					RootObject feedData = feed.getData();
					RootObject newFeedData = changedFeed.getData();
					feed.copyLikeAndStats(newFeedData);

					if (feedData instanceof Dream && newFeedData instanceof Dream) {
						feed.setDream(changedFeed.getFeedDream());
					} else if (feed.isPlan() && changedFeed.isPlan()) {
						feed.copyPlanDetail(changedFeed);
					}
					break;
				}
			}
			index++;
		}
		if (targetIndex >= 0) {
			if (deleted) {
				feedList.remove(targetIndex);
			}
			adapter.notifyDataSetChanged();
		}
	}

}
