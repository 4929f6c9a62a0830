/*
 * Shows a topic's feed as a pull-to-refresh list with load-more paging, topped by a header for the
 * topic. The constructor registers the view as its own refresh and load-more listener. Both
 * callbacks go through load, which requests up to 20 feeds from a start timestamp and passes the
 * result to refreshListView on the UI thread. updateHeader must run before load, because load
 * reads the topic's id and api key. initEmptyView must run before a load finishes, because
 * onLoadFinished writes to the empty view.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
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
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AbstractFeedAdapter;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class TopicHomeView extends SplitRefreshListView implements SplitRefreshListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set by casting the constructor's context, so this view must be inflated with an Activity
     * context.
     */
    private Activity activity;

    private View header;

    private TextView txtTitle;
    private TextView txtTag;
    private TextView txtContent;
    private RoundImageView imgCover;

    private TextView emptyView;

    private ListView feedListView;
    private AbstractFeedAdapter feedAdapter;
    /**
     * Shared with the adapter, so each change to it is followed by notifyDataSetChanged.
     */
    private List<Feed> feedList;

    private Topic topic;

    /**
     * Whether the last page said more exist; an empty page forces it to false, and it gates both
     * onLoadMore and the bottom refresh switch.
     */
    private boolean hasMore;

    /**
     * Makes addHeaderViews run only on the first updateHeader call, so headers and the adapter are
     * set up once.
     */
    private boolean headerAdded;

    /**
     * When true and the topic isn't official, a one-pixel separator is added as the list header.
     */
    private boolean showTopSep;

    public TopicHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initList();
        this.setOnRefreshListener(this);
        this.setOnLoadMoreListener(this);
    }

    private void initList() {
        feedListView = getListView();
        feedList = new ArrayList<Feed>();
        feedAdapter = new FeedAdapter(activity, feedList);

        // Grey 10dp dividers over a grey background leave visible gaps between feed items.
        feedListView.setDivider(new ColorDrawable(ResourceUtil.getColor(activity, R.color.main_grey_bg)));
        feedListView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
        feedListView.setBackgroundColor(ResourceUtil.getColor(activity, R.color.main_grey_bg));
        feedListView.setSelector(ResourceUtil.getDrawable(activity, R.color.transparent));
    }

    // looks up the empty view from the hosting activity and attaches it to the list
    public void initEmptyView() {
        emptyView = (TextView) activity.findViewById(R.id.emptyView);
        feedListView.setEmptyView(emptyView);
    }

    private void resetEmptyViewPadding() {
        if (header != null && header.getPaddingTop() == 0) {
            // Pushes the empty text below the header: a 400px header gives 280px top padding.
            // getHeight() is 0 until layout, which is why this runs again after each load.
            emptyView.setPadding(0, (int) (header.getHeight() * 0.7F), 0, 0);
        }
    }

    @SuppressLint("InflateParams")
    private void addHeaderViews() {
        if (topic.isOfficial()) {
            header = activity.getLayoutInflater().inflate(R.layout.topic_home_header, null);
            txtTitle = (TextView) header.findViewById(R.id.txtTitle);
            txtTag = (TextView) header.findViewById(R.id.txtTag);
            txtContent = (TextView) header.findViewById(R.id.txtContent);
            imgCover = (RoundImageView) header.findViewById(R.id.imgCover);
            imgCover.setOverlayDrawable(ResourceUtil.getDrawable(activity, R.drawable.plain_overlay));
            // Only official topics get this header, so only then are txtTitle and the other fields
            // non-null, which updateHeader checks.
            addHeaderView(header);

        } else if (showTopSep) {
            // non-official topic: thin separator view above the feed list
            View sepView = new View(activity);
            sepView.setBackgroundColor(ResourceUtil.getColor(activity, R.color.main_grey_bg));
            sepView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            feedListView.addHeaderView(sepView);
        }

        // header added, bind adapter to listview
        feedListView.setAdapter(feedAdapter);
        // Set after the adapter is bound so later calls don't add headers to a list that already
        // has an adapter.
        headerAdded = true;

    }

    public void updateHeader(Topic topic) {
        this.topic = topic;

        if (!headerAdded) {
            addHeaderViews();
        }

        // official topic header view init
        if (txtTitle != null) {
            txtTag.setText(TenYearsUtil.getTopicTag(activity, topic));
            txtTitle.setText(TenYearsUtil.getTopicDisplayName(activity, topic));
            txtContent.setText(topic.getText());
            ResourceUtil.loadImage(imgCover, topic.getImage(), 0, 0);
        }
    }

    public void load(final boolean loadMore) {

        this.resetEmptyViewPadding();

        final int feedCount = feedAdapter.getCount();
        long start;
        // Paging is keyed by time: load-more starts at the last shown feed's timestamp, while a
        // refresh, or a load-more on an empty list, starts at the current time in seconds.
        if (loadMore && feedCount != 0) {
            Feed lastFeed = (Feed) feedAdapter.getItem(feedCount - 1);
            start = lastFeed.getTimestamp();
        } else {
            start = (Calendar.getInstance().getTimeInMillis() / 1000);
        }
        ActionProperty actionProperty = new ActionProperty(activity, R.xml.action_topic_news, topic.getApiKey());
        // Arguments fill in order: token, topic id, start timestamp and a page size of 20.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(activity), String.valueOf(topic.getId()), String.valueOf(start), "20");

        ApiAction<List<Feed>> action = new ApiAction<List<Feed>>(activity, actionProperty, new ApiAction.OnSuccessListener<List<Feed>>() {
            @Override
            public void onSuccess(ApiAction<List<Feed>> action, final ApiResponse<List<Feed>> response) {
                // The list and adapter are changed on the UI thread, as Android list adapters
                // require.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TopicHomeView.this.refreshListView(response.getData(), loadMore, response.isHasMore());
                        TopicHomeView.this.onLoadFinished(loadMore);
                    }
                });
            }
        }, new ApiAction.OnFailListener<List<Feed>>() {
            @Override
            public void onFail(ApiAction<List<Feed>> action) {
                // Failure and empty results only stop the spinner; the list and hasMore keep their
                // previous values.
                TopicHomeView.this.onLoadFinished(loadMore);
            }

            @Override
            public void onEmpty(ApiAction<List<Feed>> action) {
                TopicHomeView.this.onLoadFinished(loadMore);
            }
        });
        action.execute(new TypeReference<ApiResponse<List<Feed>>>() {});

    }

    private void refreshListView(List<Feed> newFeedList, boolean append, boolean hasMore) {
        if (newFeedList != null) {
            this.hasMore = newFeedList.isEmpty() ? false : hasMore;

            boolean needListRefresh = true;
            // A refresh replaces the list, while an empty appended page leaves it as is and shows
            // a no-more toast instead.
            if (!append) {
                feedList.clear();
            } else {
                if (newFeedList.isEmpty()) {
                    needListRefresh = false;
                    ToastUtil.showNoMoreDatasInfo(activity);
                }
            }
            if (needListRefresh) {
                feedList.addAll(newFeedList);
                feedAdapter.notifyDataSetChanged();
            }
        }
        // feedList is never null here, so header movement is enabled exactly when at least one
        // feed is shown.
        this.setEnableHeaderMove(feedList != null && feedList.isEmpty() == false);
    }

    @Override
    public void onRefresh() {
        load(false);
    }

    @Override
    public void onLoadMore() {
        // With no more pages, nothing is requested and the spinner is stopped on a later
        // message-queue pass rather than inside this callback.
        if (!hasMore) {
            ToastUtil.showNoMoreDatasInfo(activity);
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

    private void onLoadFinished(boolean loadMore) {
        onRefreshComplete();
        // The bottom load-more control is turned off once hasMore is false.
        setBottomRefreshEnabled(hasMore);
        resetEmptyViewPadding();
        // The no-feed message is set only once a load has completed, so it doesn't appear before
        // the first response.
        emptyView.setText(R.string.no_feed_for_topic);
    }

    /*
     * Call the method when a new feed is added; it is inserted at the top of the list.
     */
    public void onFeedAdded(Feed feed) {
        feedList.add(0, feed);
        feedAdapter.notifyDataSetChanged();
    }

    /*
     * Call the method when a feed has changed or was deleted. Pass the updated feed so the list could refresh it.
     */
    public void onFeedChanged(Feed changedFeed, boolean deleted) {
        this.feedChanged(changedFeed, deleted);
    }

    private void feedChanged(Feed changedFeed, boolean deleted) {
        int targetIndex = -1;
        int index = 0;

        // Linear search stopping at the first feed where isSameFeed matches; a match at position 3
        // gives targetIndex 3, and later matches are ignored.
        for (Feed feed : feedList) {
            if (feed.isSameFeed(changedFeed)) {
                if (!deleted) {
                    RootObject feedData = feed.getData();
                    RootObject newFeedData = changedFeed.getData();
                    // Like and stats data are copied on every update; dream or plan details are
                    // copied only when old and new feeds are of that same kind.
                    feed.copyLikeAndStats(newFeedData);
                    if (feedData instanceof Dream && newFeedData instanceof Dream) {
                        feed.setDream(changedFeed.getFeedDream());
                    } else if (feed.isPlan() && changedFeed.isPlan()) {
                        feed.copyPlanDetail(changedFeed);
                    }
                }

                targetIndex = index;
                break;
            }
            index++;
        }
        // Without a match nothing is refreshed; removal by the found index happens after the loop
        // so the list isn't changed while being iterated.
        if (targetIndex >= 0) {
            if (deleted) {
                feedList.remove(targetIndex);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    public TextView getTitleView() {
        return txtTitle;
    }
}
