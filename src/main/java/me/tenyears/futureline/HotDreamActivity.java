/*
 * Shows a paged, pull-to-refresh list of dream cards from the "dreams" discover action and keeps
 * it in step with dream update and delete broadcasts. onCreate builds the list, queues the first
 * load and registers a receiver. On success, load runs refreshDreamList and then onLoadFinished on
 * the UI thread; on failure or an empty result it calls onLoadFinished alone. dreamCards is the
 * list the adapter shows, so each change to it is followed by notifyDataSetChanged. hasMore comes
 * from the last non-null page and decides whether pulling at the bottom loads another page or only
 * shows a no-more toast.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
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
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.adapters.DiscoveryAdapter;
import me.tenyears.futureline.adapters.DreamCardAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

/**
 *  热梦列表
 */
public class HotDreamActivity extends TenYearsActivity implements
        SwipeRefreshListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = HotDreamActivity.class.getSimpleName();

    /**
     * Created and registered in onCreate, unregistered and cleared in onDestroy; it passes each
     * intent to parseBroadcast.
     */
    private BroadcastReceiver broadcastReceiver;

    private SwipeRefreshListView dreamView;
    private ListView dreamListView;
    private DiscoveryAdapter dreamAdapter;
    private TextView emptyView;

    /**
     * Handed to the adapter in initList and afterwards only changed in place, never reassigned.
     */
    private List<Dream> dreamCards;

    /**
     * Starts false, so onLoadMore only shows the no-more toast until a page reports more.
     */
    private boolean hasMore;

    public static void startActivity(Activity currentActivity) {
        Intent data = new Intent(currentActivity, HotDreamActivity.class);
        currentActivity.startActivity(data);
        currentActivity.overridePendingTransition(R.anim.in_rightleft,
                R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hot_dream);

        CommonUtil.setStatusBarColorIfSupported(this,
                ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(ResourceUtil.getString(
                this, R.string.dream));

        emptyView = (TextView) findViewById(R.id.emptyView);

        dreamView = (SwipeRefreshListView) findViewById(R.id.refreshView);
        dreamListView = dreamView.getListView();

        dreamCards = new ArrayList<Dream>();

        initList();

        // The first page is requested through a posted runnable rather than directly, and always
        // from offset zero.
        CommonUtil.postInHandler(new Runnable() {
            @Override
            public void run() {
                load(false);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parseBroadcast(context, intent);
            }
        };
        // Only these two actions are received; parseBroadcast maps the action string back to the
        // enum.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamUpdated.name());
        intentFilter.addAction(TenYearsConst.BroadcastAction.DreamDeleted.name());
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initList() {
        dreamAdapter = new DreamCardAdapter(this, dreamCards);

        int leftRightPadding = CommonUtil.dp2pxInt(this, 10);

        // header
        View header = new View(this);
        // A blank full-width header 1 pixel high. It is added before setAdapter because older
        // Android versions reject header views added after an adapter is set.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));

        dreamView.setOnRefreshListener(this);
        dreamView.setOnLoadMoreListener(this);

        dreamListView.addHeaderView(header);
        // A transparent divider 10dp tall acts as spacing between cards rather than as a visible
        // line.
        dreamListView.setDivider(ResourceUtil.getDrawable(this, R.color.transparent));
        dreamListView.setDividerHeight(CommonUtil.dp2pxInt(this, 10));
        dreamListView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        dreamListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        dreamListView.setAdapter(dreamAdapter);
        dreamListView.setEmptyView(emptyView);
    }

    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the error is logged so that
        // super.onDestroy still runs.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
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

    private void showEmptyView(boolean loading) {
        emptyView.setText(loading ? R.string.loading_data : R.string.default_empty_hint);
    }

    /**
     * A refresh asks for offset 0, while load-more uses the adapter's current count as the offset.
     * For example, with 20 cards shown the next request starts at 20. The empty view reads
     * "loading" until onLoadFinished resets it.
     */
    public void load(final boolean loadMore) {
        showEmptyView(true);

        int i;
        if (!loadMore) {
            i = 0;
        } else {
            i = dreamAdapter.getCount();
        }

        ActionProperty actionProperty = new ActionProperty(this,
                R.xml.action_discover, "dreams");
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), "0",
                String.valueOf(i), "20", null, null, null);
        ApiAction<List<Dream>> action = new ApiAction<List<Dream>>(this,
                actionProperty, new ApiAction.OnSuccessListener<List<Dream>>() {
            @Override
            public void onSuccess(ApiAction<List<Dream>> action,
                                  final ApiResponse<List<Dream>> response) {
                // The list and adapter are UI objects, so the merge and the end of the refresh run
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDreamList(response.getData(), loadMore,
                                response.isHasMore());
                        onLoadFinished(loadMore);
                    }
                });
            }
        }, new ApiAction.OnFailListener<List<Dream>>() {

            @Override
            public void onFail(ApiAction<List<Dream>> action) {
                // A failed or empty response leaves dreamCards and hasMore unchanged and only
                // stops the indicator.
                onLoadFinished(loadMore);
            }

            @Override
            public void onEmpty(ApiAction<List<Dream>> action) {
                onLoadFinished(loadMore);
            }

        });
        action.execute(new TypeReference<ApiResponse<List<Dream>>>() {
        });
    }

    /**
     * A null page changes nothing, not even hasMore. A refresh clears the list before adding, so
     * an empty refresh leaves it empty. An empty load-more page keeps the current cards and shows
     * the toast. For example, 20 cards plus an empty load-more page gives hasMore false and still
     * 20 cards.
     */
    private void refreshDreamList(List<Dream> dreamList, boolean loadMore,
                                boolean hasMore) {
        if (dreamList != null) {
            boolean shouldChange = true;

            // An empty page forces hasMore to false whatever the server flag says, so the bottom
            // loader cannot keep requesting empty pages.
            this.hasMore = !dreamList.isEmpty() && hasMore;

            if (!loadMore) {
                dreamCards.clear();
            } else if (dreamList.isEmpty()) {
                // 刷新不出数据，则不需要
                shouldChange = false;
                ToastUtil.showNoMoreDatasInfo(this);
            }

            if (shouldChange) {
                dreamCards.addAll(dreamList);
                dreamAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Runs after every outcome: it restores the empty hint, stops the indicator and enables bottom
     * loading only while hasMore is true.
     */
    private void onLoadFinished(boolean loadMore) {
        showEmptyView(false);
        dreamView.onRefreshComplete();
        dreamView.setBottomRefreshEnabled(hasMore);
    }

    @Override
    public void onRefresh() {
        load(false);
    }

    @Override
    public void onLoadMore() {
        // No request is sent; the load-more indicator is still cleared, posted so it runs after
        // this listener returns.
        if (!hasMore) {
            ToastUtil.showNoMoreDatasInfo(this);
            dreamView.post(new Runnable() {
                @Override
                public void run() {
                    dreamView.onRefreshComplete();
                }
            });
        } else {
            load(true);
        }
    }

    /**
     * 处理梦想更新的广播
     */
    private synchronized void onDreamChanged(Dream changedDream, boolean delete) {
        // Only the first card with a matching id is used. On update, the incoming dream takes the
        // old card's moods and replaces it. On delete, only the position is recorded, and removal
        // waits until after the loop, because removing from an ArrayList inside a for-each loop
        // throws ConcurrentModificationException. For example, ids [5, 8, 9] and a delete for 8
        // give changedPos 1 and leave [5, 9]. An unknown id changes nothing.
        int i = 0;
        int changedPos = -1;
        for (Dream dream : dreamCards) {
            if (dream.getId() == changedDream.getId()) {
                changedPos = i;
                if (!delete) {
                    changedDream.setMoods(dream.getMoods());
                    dreamCards.set(i, changedDream);
                }
                break;
            }
            i++;
        }
        if (changedPos >= 0) {
            if (delete) {
                dreamCards.remove(changedPos);
            } // else 已经修改
            dreamAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 广播处理
     */
    private void parseBroadcast(Context context, Intent intent) {
        // Update and delete share one path, and the delete flag is taken from which action
        // arrived.
        TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
        switch (action) {
            case DreamUpdated:
            case DreamDeleted:
                Dream changedDream = (Dream) intent
                        .getSerializableExtra("dream");
                onDreamChanged(changedDream,
                        action == TenYearsConst.BroadcastAction.DreamDeleted);
                break;

            default:
                break;
        }
    }

}
