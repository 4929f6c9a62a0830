/*
 * Shows the user's dreams from the server in a list and returns the one tapped to the calling
 * activity as its result. The static startActivity methods launch it for a result, with a flag
 * that hides private dreams. onCreate reads that flag, binds an adapter to a list owned by this
 * class, and then loads. The load callback refills that list in place. The adapter reports a tap
 * through onDreamChosen, which sets RESULT_OK with the dream and closes the screen.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.adapters.DreamChooserAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.utils.RuntimeInfo;

public class DreamChooserActivity extends TenYearsActivity implements DreamChooserAdapter.OnDreamChosenListener {

    /**
     * The adapter is built on this same list instance, so it is changed in place and the adapter
     * is notified, never replaced.
     */
    private List<Dream> dreamList;
    private ListView listView;
    private BaseAdapter adapter;
    private boolean publicDreamOnly;

    public static void startActivity(Activity currentActivity) {
        startActivity(currentActivity, false);
    }
    /**
     * The caller gets request code 2 in onActivityResult; the extra key must match the one read in
     * onCreate.
     */
    public static void startActivity(Activity currentActivity, boolean publicDreamOnly) {
        Intent intent = new Intent(currentActivity, DreamChooserActivity.class);
        intent.putExtra("public_dream_only", publicDreamOnly);
        currentActivity.startActivityForResult(intent, 2);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_chooser);
        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.title)).setText(R.string.choose_dream);

        // The flag defaults to false when the activity is started without the extra.
        publicDreamOnly = getIntent().getBooleanExtra("public_dream_only", false);

        listView = (ListView) findViewById(R.id.listView);
        // initList must run before load, because the success callback writes into dreamList and
        // notifies adapter.
        initList();
        load();
    }

    private void initList() {
        dreamList = new ArrayList<Dream>();
        adapter = new DreamChooserAdapter(this, dreamList, this);
        listView.setAdapter(adapter);
    }

    private void load() {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dreams);
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), "0");
        ApiAction<List<Dream>> action = new ApiAction<List<Dream>>(this, actionProperty,
                new ApiAction.OnSuccessListener<List<Dream>>() {
                    @Override
                    public void onSuccess(ApiAction<List<Dream>> action, ApiResponse<List<Dream>> response) {
                        List<Dream> data = response.getData();
                        // The list is cleared first so that a reload replaces the old entries
                        // rather than appending to them.
                        dreamList.clear();
                        // For example, three dreams with one private leave two rows when the flag
                        // is set.
                        if (publicDreamOnly) {
                            for (Dream dream : data) {
                                if (!dream.isPrivate()) {
                                    dreamList.add(dream);
                                }
                            }
                        } else {
                            dreamList.addAll(data);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, null);
        // The anonymous TypeReference subclass keeps the full generic type, so fastjson can build
        // a List of Dream.
        action.execute(new TypeReference<ApiResponse<List<Dream>>>() {
        });
    }

    @Override
    public void onDreamChosen(Dream dream) {
        Intent intent = new Intent();
        intent.putExtra("dream", dream);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * The reverse animation plays whenever finish runs, including after a dream is chosen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    /**
     * Delegates to onBackPressed so this click is handled like the system back key.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }
}
