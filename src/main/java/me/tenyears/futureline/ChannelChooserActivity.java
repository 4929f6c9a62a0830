/*
 * Shows the channels in a grid and returns the one the user taps to the caller. The list handed to
 * the adapter is the same instance that load refills when RuntimeInfo delivers channels, so
 * notifyDataSetChanged is enough to redraw it. The adapter reports taps through onChannelChosen,
 * which puts the channel in the result and closes the screen.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.adapters.ChannelChooserAdapter;
import me.tenyears.futureline.beans.Channel;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * 频道选择Activity
 */
public class ChannelChooserActivity extends TenYearsActivity implements ChannelChooserAdapter.OnChannelChosenListener {

    /**
     * 启动Activity
     *
     * @param currentActivity
     */
    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, ChannelChooserActivity.class);
        // Started for a result with request code 1; on RESULT_OK the chosen channel is in the
        // "channel" extra.
        currentActivity.startActivityForResult(intent, 1);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    private List<Channel> channelList;
    private GridView gridView;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_chooser);

        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.choose_channel);

        gridView = (GridView) findViewById(R.id.gridView);

        // initList must run first, because load's callback writes into channelList and notifies
        // adapter.
        initList();
        load();
    }

    /**
     * 初始化列表
     */
    private void initList() {
        channelList = new ArrayList<>();
        adapter = new ChannelChooserAdapter(this, channelList, this);
        gridView.setAdapter(adapter);
    }

    /**
     * 加载频道列表
     */
    private void load() {
        RuntimeInfo.getChannels(this, new RuntimeInfo.ChannelsGotCallback() {
            @Override
            public void callback(List<Channel> channels) {
                // Clearing before addAll replaces the contents, so a repeated callback does not
                // duplicate entries.
                channelList.clear();
                channelList.addAll(channels);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onChannelChosen(Channel channel) {
        Intent intent = new Intent();
        // Stored as a Serializable extra under the "channel" key.
        intent.putExtra("channel", channel);
        setResult(RESULT_OK, intent);
        finish();
    }
}
