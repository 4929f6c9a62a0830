/*
 * Displays one channel's content in a ChannelContentView and keeps it current while the screen is
 * open. The channel comes from the intent extra set by startActivity. onCreate titles the screen,
 * initialises and loads the view, then registers a receiver for dream, feed and user update or
 * delete broadcasts. parseBroadcast takes the changed object out of each broadcast and passes it
 * to the matching view method, with a deleted flag for dreams and feeds. The receiver is
 * registered in onCreate and unregistered in onDestroy.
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
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.views.ChannelContentView;

/**
 * 频道内容Activity
 */
public class ChannelContentActivity extends TenYearsActivity {
    private static final String TAG = ChannelContentActivity.class.getSimpleName();

    /**
     * 启动Activity查看频道内容
     *
     * @param currentActivity
     * @param channel
     */
    public static void startActivity(Activity currentActivity, Channel channel) {
        Intent intent = new Intent(currentActivity, ChannelContentActivity.class);
        // Passed as Serializable and read back with getSerializableExtra in onCreate.
        intent.putExtra("channel", channel);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    private ChannelContentView channelView;
    /**
     * 监听梦想、日记的更新与删除以及用户更新的广播接收器
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_context);

        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        // The extra is required here: its title is read straight away.
        Channel channel = (Channel) getIntent().getSerializableExtra("channel");
        ((TextView) findViewById(R.id.title)).setText(channel.getTitle());

        channelView = (ChannelContentView) findViewById(R.id.channelView);
        channelView.init(channel);
        channelView.load(false);

        /*
         * register broadcast receiver
         */
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };

        // Actions are registered by enum name; parseBroadcast turns the action string back into
        // the enum, so these five are the only cases it receives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedUpdated.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.FeedDeleted.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamUpdated.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamDeleted.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.UserUpdated.name());
        registerReceiver(broadcastReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        // Failures such as an unregistered receiver are logged instead of thrown, so
        // super.onDestroy still runs.
        try {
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

    private void parseBroadcast(Context context, Intent intent) {
        TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());

        // Update and delete share a branch for dreams and for feeds; the boolean tells the view
        // which one happened.
        switch (action) {
            case DreamDeleted:
            case DreamUpdated:
                // Each action carries its object under its own key: "dream", "user" or "feed".
                Dream dream = (Dream) intent.getSerializableExtra("dream");
                channelView.onDreamChanged(dream, action == TenYearsConst.BroadcastAction.DreamDeleted);
                break;
            case UserUpdated:
                User user = (User) intent.getSerializableExtra("user");
                channelView.onUserUpdated(user);
                break;
            case FeedDeleted:
            case FeedUpdated:
                Feed feed = (Feed) intent.getSerializableExtra("feed");
                channelView.onFeedChanged(feed, action == TenYearsConst.BroadcastAction.FeedDeleted);
                break;
        }
    }
}
