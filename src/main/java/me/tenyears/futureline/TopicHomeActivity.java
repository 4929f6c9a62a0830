/*
 * Shows one topic's feed, with a header whose top bar changes as the user drags it. For official
 * topics the feed scrolls under a transparent bar. Dragging fades the bar's colour and swaps the
 * large header title for the small bar title. Other topics place the feed below a solid blue bar.
 * The publish button shows only when the topic allows publishing and an account is logged in. It
 * hides while the header moves. A broadcast receiver, alive from onCreate to onDestroy, applies
 * feed deletions, updates and additions made elsewhere.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.tenyears.common.properties.IntegerProperty;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.GradientState;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.SplitRefreshListView;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.TopicHomeView;

public class TopicHomeActivity extends TenYearsActivity implements SplitRefreshListView.OnHeaderMovedListener {

    public static final String TAG = TopicHomeActivity.class.getSimpleName();

    public static void startActivity(Activity currentActivity, Topic topic) {
        Intent intent = new Intent(currentActivity, TopicHomeActivity.class);
        intent.putExtra("topic", topic);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    /**
     * Time of the last accepted publish click, used to ignore repeat clicks within one second.
     */
    private long lastPublishTime;
    private View topView, btnPublish;
    private TopicHomeView homeView;
    private TextView txtTopicName, txtTopicNameBig;
    private Topic topic;
    /**
     * Holds the latest header offset passed to the gradient helper in onHeaderMoved.
     */
    private IntegerProperty translationYProperty;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_topic_home);
        translationYProperty = new IntegerProperty();
        topic = (Topic) getIntent().getSerializableExtra("topic");

        txtTopicName = (TextView) findViewById(R.id.txtTopicName);
        topView = findViewById(R.id.topView);
        btnPublish = findViewById(R.id.btnPublish);
        homeView = (TopicHomeView) findViewById(R.id.feedView);

        CommonUtil.resetTopViewHeight(this, topView);
        if (topic.isOfficial()) {
            // Official topics let the feed reach the top of the screen, with the bar's height as
            // the minimum header height; the small title starts hidden and appears as the header
            // moves.
            homeView.setMinTopHeight(topView.getLayoutParams().height);
            txtTopicName.setAlpha(0f);
        } else {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) homeView.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, topView.getId());
            topView.setBackgroundColor(ResourceUtil.getColor(this, R.color.main_blue));
        }

        if (topic.allowPublish() && RuntimeInfo.getLoginAccount(this) != null)
            btnPublish.setVisibility(View.VISIBLE);

        homeView.initEmptyView();
        homeView.setOnHeaderMovedListener(this);
        txtTopicName.setText(TenYearsUtil.getTopicDisplayName(this, topic));
        homeView.updateHeader(topic);
        txtTopicNameBig = homeView.getTitleView();

        // Posted so the first load starts after onCreate returns.
        CommonUtil.postInHandler(new Runnable(){
            @Override
            public void run() {
                homeView.load(false);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        IntentFilter intentFilter =  new IntentFilter();
        intentFilter.addAction(BroadcastAction.FeedDeleted.name());
        intentFilter.addAction(BroadcastAction.FeedUpdated.name());
        intentFilter.addAction(BroadcastAction.FeedAdded.name());
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        try {
            // Any failure here, such as a receiver that is no longer registered, is logged rather
            // than allowed to crash teardown.
            unregisterReceiver(broadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        broadcastReceiver = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onMoreClick(View view) {
        TopicListActivity.startActivity(this, topic.getTargetType() == 7);
    }

    @Override
    public void onHeaderMoved(float y) {
        if (topic.isOfficial()) {
            // barHeight is the bar's height minus the status bar; it is 0 or less before layout,
            // so those calls are skipped.
            int barHeight = topView.getHeight() - CommonUtil.getStatusBarHeightKitkatOrHigh(this);
            if (barHeight > 0) {
                int blueHeight = CommonUtil.dp2pxInt(this, 10f);
                int alphaHeight = barHeight * 2;

                translationYProperty.setValue((int) y);
                int[] topBarLocation = new int[2];
                int[] topNameLocation = new int[2];
                txtTopicName.getLocationInWindow(topBarLocation);
                txtTopicNameBig.getLocationInWindow(topNameLocation);

                float alpha = GradientState.resetGradient(translationYProperty, topView,
                        blueHeight, alphaHeight, 0x0000b4ff, 0xff00b4ff);
                // Below 0.5 the small title stays hidden; above it, the value is stretched sixfold
                // and capped at 1. For example, 0.6 gives 0.6, and 0.7 gives 1.2, capped to 1.
                alpha = alpha >= 0.5f ? Math.min(1f, (alpha - 0.5f) * 6) : 0f;
                txtTopicName.setAlpha(alpha);
                // The large title is fully shown while the small one is hidden; otherwise it fades
                // as (1 - alpha) / 2, so alpha 0.6 gives 0.2 and alpha 1 gives 0.
                txtTopicNameBig.setAlpha(alpha == 0f ? 1f : (1f - alpha) / 2);
            }
        }
    }

    @Override
    public void onHeaderMoveStarted() {
        // Same condition as the initial visibility check, so the button never appears for topics
        // or users who cannot publish.
        if (!topic.allowPublish() || RuntimeInfo.getLoginAccount(this) == null)
            return;
        btnPublish.setVisibility(View.INVISIBLE);
        btnPublish.startAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_button_out_leftright));
    }

    @Override
    public void onHeaderMoveFinished() {
        if (!topic.allowPublish() || RuntimeInfo.getLoginAccount(this) == null)
            return;
        btnPublish.setVisibility(View.VISIBLE);
        btnPublish.startAnimation(AnimationUtils.loadAnimation(this, R.anim.floating_button_in_rightleft));
    }

    public void onPublishClick(View view) {
        long now = System.currentTimeMillis();
        // Clicks less than 1000 ms apart are dropped. Clicks at 5000 and 5600 open one screen; a
        // third at 6100 is accepted because 1100 ms have passed since 5000.
        if (now - lastPublishTime < 1000L)
            return;
        lastPublishTime = now;
        PublishMoodActivity.startActivity(this, null, topic);
    }

    private void parseBroadcast(Context context, Intent intent) {
        BroadcastAction action = BroadcastAction.parse(intent.getAction());
        switch (action) {
            case FeedDeleted : {
                Feed feed = (Feed) intent.getSerializableExtra("feed");
                homeView.onFeedChanged(feed, true);
                break;
            }
            case FeedUpdated: {
                Feed feed = (Feed) intent.getSerializableExtra("feed");
                homeView.onFeedChanged(feed, false);
                break;
            }
            case FeedAdded: {
                Feed feed = (Feed) intent.getSerializableExtra("feed");
                // Additions are filtered by topic id, while deletions and updates go to the feed
                // view unchanged and differ only in the boolean flag.
                if (feed.belongsToTopic(topic.getId()))
                    homeView.onFeedAdded(feed);
                break;
            }
        }
    }
}
