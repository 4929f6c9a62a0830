/*
 * Hosts a FeedView screen that loads its list once after creation and keeps it in step with
 * changes made elsewhere. onCreate wires the view, defers the first load and registers a receiver
 * for three broadcast actions; parseBroadcast turns each broadcast into a call on the FeedView.
 * The receiver lives from onCreate until onDestroy unregisters it. Entering and leaving play
 * mirrored slide animations.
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
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.views.FeedView;

/**
 * 热点
 */
public class HotFeedActivity extends TenYearsActivity {
    private static final String TAG = HotFeedActivity.class.getSimpleName();
    private FeedView feedView;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Opens this screen from the given activity with a right-to-left slide; finish plays the
     * left-to-right slide on the way out.
     */
    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, HotFeedActivity.class);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_feed);
        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(ResourceUtil.getString(this, R.string.feed));


        TextView emptyView = (TextView) findViewById(R.id.emptyView);
        feedView = (FeedView) findViewById(R.id.feedView);
        // The FeedView gets the empty-state text view here, before any load is started.
        feedView.init(false, emptyView);

        // The first load goes through CommonUtil.postInHandler instead of running inline, after
        // the view has been initialised.
        CommonUtil.postInHandler(new Runnable() {
            @Override
            public void run() {
                feedView.load(false);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedUpdated.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedDeleted.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamDeleted.name());
        registerReceiver(broadcastReceiver, intentFilter);

    }


    @Override
    public void onDestroy() {
        // Android throws if the receiver is not registered; the failure is only logged, so
        // super.onDestroy still runs.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
        broadcastReceiver = null;
        super.onDestroy();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    private void parseBroadcast(Context context, Intent intent) {
        // Each action string maps back to the enum. FeedUpdated and FeedDeleted share one branch,
        // and the boolean tells the FeedView whether the feed was removed or changed. The "feed"
        // and "dream" extras must hold Feed and Dream objects, or the casts fail.
        TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
        switch (action) {
            case FeedUpdated:
            case FeedDeleted:
                Feed broadcastFeed = (Feed) intent.getSerializableExtra("feed");
                feedView.onFeedChanged(broadcastFeed, action == TenYearsConst.BroadcastAction.FeedDeleted);
                break;
            case DreamDeleted:
                Dream broadcastDream = (Dream) intent.getSerializableExtra("dream");
                feedView.onDreamDeleted(broadcastDream);
                break;
        }
    }

}
