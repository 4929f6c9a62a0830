/*
 * Shows the user's dream groups in a DreamGroupView under a title bar with a back button, and
 * keeps that view in step with group changes made elsewhere in the app. onCreate initializes the
 * view, hands the first load to CommonUtil.postInHandler instead of calling it inline, and
 * registers a receiver for four broadcast actions. Each broadcast goes through parseBroadcast to
 * the matching DreamGroupView callback, with the DreamGroup read from the "dream_group" extra. The
 * receiver lives from onCreate to onDestroy, where it is unregistered.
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
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.views.DreamGroupView;

public class DreamGroupListActivity extends TenYearsActivity {
    private static final String TAG = DreamGroupListActivity.class.getSimpleName();
    private DreamGroupView groupView;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Opens the list with a right-to-left slide; finish plays the mirrored left-to-right pair, so
     * entering and leaving look symmetric.
     */
    public static void startActivity(Activity currentActivity) {
        Intent data = new Intent(currentActivity, DreamGroupListActivity.class);
        currentActivity.startActivity(data);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_group_list);
        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(ResourceUtil.getString(this, R.string.dream_group));

        groupView = (DreamGroupView) findViewById(R.id.dreamGroupView);
        // init runs synchronously before the deferred load, so the view is set up by the time
        // load(false) executes.
        groupView.init();
        CommonUtil.postInHandler(new Runnable() {
            @Override
            public void run() {
                groupView.load(false);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        // Only these four actions reach parseBroadcast; a new action has to be added both here and
        // to the switch below.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastAction.DreamGroupAdded.name());
        intentFilter.addAction(BroadcastAction.DreamGroupUpdated.name());
        intentFilter.addAction(BroadcastAction.DreamGroupDeleted.name());
        intentFilter.addAction(BroadcastAction.DreamGroupJoined.name());
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Any throwable from unregistering is logged and swallowed, so the field is still cleared
        // and super.onDestroy still runs.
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
        BroadcastAction action = BroadcastAction.parse(intent.getAction());
        // Updated and Deleted share onDreamGroupChanged, and the flag is true only for a deletion:
        // an Updated broadcast carrying group g becomes onDreamGroupChanged(g, false).
        switch (action) {
            case DreamGroupAdded:
                groupView.onDreamGroupAdded((DreamGroup) intent.getSerializableExtra("dream_group"));
                break;
            case DreamGroupUpdated:
            case DreamGroupDeleted:
                DreamGroup dreamGroup = (DreamGroup) intent.getSerializableExtra("dream_group");
                groupView.onDreamGroupChanged(dreamGroup, action == BroadcastAction.DreamGroupDeleted);
                break;
            case DreamGroupJoined:
                groupView.onDreamGroupJoined((DreamGroup) intent.getSerializableExtra("dream_group"));
                break;
        }
    }
}
