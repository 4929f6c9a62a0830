/*
 * Shows dream groups in a horizontal list under a module title whose more link opens the full
 * group list. load requests groups from the API, and the success callback switches to the UI
 * thread. There it replaces the contents of the list the adapter holds and then tells the
 * listener. onDreamGroupChanged later updates or removes one group in that same list by id, and
 * tapping a group opens its home screen.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.DreamGroupHomeActivity;
import me.tenyears.futureline.DreamGroupListActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.DiscoveryDreamGroupAdapter;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.fragments.DiscoveryFragment;
import me.tenyears.futureline.utils.RuntimeInfo;

public class DiscoveryDreamGroupView extends LinearLayout {

    private DiscoveryDreamGroupAdapter adapter;

    private HListView groupListView;
    private TextView emptyView;
    /**
     * Same instance handed to the adapter; it is only cleared, filled or edited in place and never
     * reassigned, so notifyDataSetChanged sees the current data.
     */
    private List<DreamGroup> groupList;

    public DiscoveryDreamGroupView(Context context) {
        super(context);
        init();
    }

    public DiscoveryDreamGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        final Context context = getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.discovery_dream_group_view, this, true);
        DiscoveryModuleTitle moduleTitle = (DiscoveryModuleTitle) v.findViewById(R.id.moduleTitle);
        groupListView = (HListView) v.findViewById(R.id.groupList);
        emptyView = (TextView) v.findViewById(R.id.emptyView);
        groupList = new ArrayList<>();
        // The context is cast to Activity here, so inflating this view in any other context throws
        // ClassCastException.
        adapter = new DiscoveryDreamGroupAdapter((Activity) context, groupList);

        moduleTitle.initTitle(R.drawable.icon_discovery_dream_group, R.string.dream_group, CommonUtil.dp2pxInt(context, 7));
        moduleTitle.setOnMoreClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DreamGroupListActivity.startActivity((Activity) context);
            }
        });

        // Header and footer are 2 dp wide spacers that pad the first and last items from the list
        // edges.
        groupListView.addFooterView(createLeftRightPadding());
        groupListView.addHeaderView(createLeftRightPadding());
        groupListView.setAdapter(adapter);
        groupListView.setOverScrollMode(OVER_SCROLL_NEVER);

        adapter.setOnGroupClickListener(new DiscoveryDreamGroupAdapter.OnGroupClickListener() {

            @Override
            public void onGroupClick(DreamGroup group, int position, View view) {
                DreamGroupHomeActivity.startActivity((Activity) context, group);
            }
        });
    }

    private View createLeftRightPadding() {
        View view = new View(getContext());
        AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(
            CommonUtil.dp2pxInt(getContext(), 2), 0);
        view.setLayoutParams(lp);
        return view;
    }

    public void load(final DiscoveryFragment.OnDataLoadedListener listener) {
        final Context context = getContext();
        // Milliseconds divided by 1000 give whole seconds: 12,345,678 ms becomes 12345.
        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        ActionProperty prop = new ActionProperty(context, R.xml.action_dream_groups);
        prop.fillArgumentValues(RuntimeInfo.getToken(context),
            "0", String.valueOf(currentTime), "0", "1");
        // Only a success listener is given and the error listener is null, so nothing here changes
        // the list when a request fails.
        ApiAction<List<DreamGroup>> action = new ApiAction<>(
            context, prop, new ApiAction.OnSuccessListener<List<DreamGroup>>() {
            @Override
            public void onSuccess(ApiAction<List<DreamGroup>> action, final ApiResponse<List<DreamGroup>> response) {
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DiscoveryDreamGroupView.this.onDataLoaded(response.getData());
                        if (listener != null) listener.onDataLoaded(DiscoveryDreamGroupView.this);
                    }
                });
            }
        }, null);
        action.execute(new TypeReference<ApiResponse<List<DreamGroup>>>() {
        });
    }

    /**
     * The empty view is hidden and the list shown on every success, even when the returned list is
     * empty; a null list makes addAll throw.
     */
    private void onDataLoaded(List<DreamGroup> groupList) {
        emptyView.setVisibility(GONE);
        groupListView.setVisibility(View.VISIBLE);
        this.groupList.clear();
        this.groupList.addAll(groupList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by id. On a match, a delete removes the entry; otherwise the changed group
     * replaces it at the same index. With ids 4, 7, 9 and a change to 7, index 1 is updated. If no
     * id matches, nothing changes and no redraw happens.
     */
    public synchronized void onDreamGroupChanged(DreamGroup changedDreamGroup, boolean isDelete) {
        int targetIndex = -1;
        int i = 0;
        for (DreamGroup group : groupList) {
            if (group.getId() == changedDreamGroup.getId()) {
                targetIndex = i;
                break;
            }
            i++;
        }
        if (targetIndex >= 0) {
            if (isDelete) groupList.remove(targetIndex);
            else groupList.set(i, changedDreamGroup);
            adapter.notifyDataSetChanged();
        }
    }
}
