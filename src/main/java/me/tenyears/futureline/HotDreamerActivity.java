/*
 * Shows a paged, pull-to-refresh list of user cards from the "users" discover action and replaces
 * cards in place when a user-update broadcast arrives. onCreate sets up the list, queues the first
 * load and registers a receiver. On success, load runs refreshDreamerList and onLoadFinished on
 * the UI thread; on failure or an empty response it only calls onLoadFinished. dreamerCards is the
 * adapter's list, and hasMore from the latest non-null page controls whether load-more sends a
 * request.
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
import me.tenyears.futureline.adapters.DreamerCardAdapter;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;

public class HotDreamerActivity extends TenYearsActivity implements
		SwipeRefreshListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = HotDreamerActivity.class.getSimpleName();

    /**
     * Registered in onCreate for UserUpdated only, and unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

	private SwipeRefreshListView dreamerView;
	private ListView dreamerListView;
	private DiscoveryAdapter dreamerAdapter;
	private TextView emptyView;

    /**
     * Given to the adapter in initList and afterwards only changed in place.
     */
    private List<User> dreamerCards;

	/**
	 * Starts false; refreshDreamerList sets it, and onLoadFinished and onLoadMore read it.
	 */
	private boolean hasMore;

	public static void startActivity(Activity currentActivity) {
		Intent data = new Intent(currentActivity, HotDreamerActivity.class);
		currentActivity.startActivity(data);
		currentActivity.overridePendingTransition(R.anim.in_rightleft,
				R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hot_dreamer);

        CommonUtil.setStatusBarColorIfSupported(this,
                ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(ResourceUtil.getString(
                this, R.string.dreamer));


		emptyView = (TextView) findViewById(R.id.emptyView);

		dreamerView = (SwipeRefreshListView) findViewById(R.id.refreshView);
		dreamerListView = dreamerView.getListView();

		dreamerCards = new ArrayList<User>();

		initList();

        // The first page, from offset zero, is requested through a posted runnable rather than
        // directly.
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
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TenYearsConst.BroadcastAction.UserUpdated.name());
        registerReceiver(broadcastReceiver, intentFilter);
	}

	private void initList() {
		dreamerAdapter = new DreamerCardAdapter(this, dreamerCards);

		int leftRightPadding = CommonUtil.dp2pxInt(this, 10);

        // header
        View header = new View(this);
        // A blank header 1 pixel high, added before setAdapter because older Android versions
        // require that order for header views.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));

		dreamerView.setOnRefreshListener(this);
		dreamerView.setOnLoadMoreListener(this);

		dreamerListView.addHeaderView(header);
		// A transparent divider 10dp tall gives spacing between cards.
		dreamerListView.setDivider(ResourceUtil.getDrawable(this, R.color.transparent));
		dreamerListView.setDividerHeight(CommonUtil.dp2pxInt(this, 10));
		dreamerListView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		dreamerListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		dreamerListView.setAdapter(dreamerAdapter);
		dreamerListView.setEmptyView(emptyView);
	}

	public void onDestroy() {
        // A receiver that is not registered makes unregisterReceiver throw; logging the error lets
        // super.onDestroy still run.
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
		emptyView.setText(loading ? R.string.loading_data
				: R.string.default_empty_hint);
	}

	/**
	 * A refresh starts at offset 0; load-more uses the adapter count, so 40 users shown means the
	 * next request starts at 40.
	 */
	public void load(final boolean loadMore) {
		showEmptyView(true);

		int i;
		if (!loadMore) {
			i = 0;
		} else {
			i = dreamerAdapter.getCount();
		}

		ActionProperty actionProperty = new ActionProperty(this,
                R.xml.action_discover, "users");
		actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), "0",
				String.valueOf(i), "20", null, null, null);
		ApiAction<List<User>> action = new ApiAction<List<User>>(this,
                actionProperty, new ApiAction.OnSuccessListener<List<User>>() {
            @Override
            public void onSuccess(ApiAction<List<User>> action,
                                  final ApiResponse<List<User>> response) {
                // The list and adapter are changed only inside this UI-thread runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDreamerList(response.getData(), loadMore,
                                response.isHasMore());
                        onLoadFinished(loadMore);
                    }
                });
            }
        }, new ApiAction.OnFailListener<List<User>>() {

            @Override
            public void onFail(ApiAction<List<User>> action) {
                onLoadFinished(loadMore);
            }

            @Override
            public void onEmpty(ApiAction<List<User>> action) {
                onLoadFinished(loadMore);
            }

        });
        action.execute(new TypeReference<ApiResponse<List<User>>>() {
        });
	}

	/**
	 * A null page is ignored entirely. A refresh clears dreamerCards before adding, so an empty
	 * refresh leaves the list empty, while an empty load-more page keeps the cards and shows the
	 * toast. hasMore becomes true only for a non-empty page flagged as having more.
	 */
	private void refreshDreamerList(List<User> dreamerList, boolean loadMore,
			boolean hasMore) {
		if (dreamerList != null) {
			boolean shouldChange = true;

			this.hasMore = !dreamerList.isEmpty() && hasMore;

			if (!loadMore) {
				dreamerCards.clear();
			} else if (dreamerList.isEmpty()) {
				// 刷新不出数据，则不需要
				shouldChange = false;
                ToastUtil.showNoMoreDatasInfo(this);
			}

			if (shouldChange) {
				dreamerCards.addAll(dreamerList);
				dreamerAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Called after success, failure and empty responses alike, so the indicator stops and bottom
	 * loading follows hasMore.
	 */
	private void onLoadFinished(boolean loadMore) {
		showEmptyView(false);
		dreamerView.onRefreshComplete();
		dreamerView.setBottomRefreshEnabled(hasMore);
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	@Override
	public void onLoadMore() {
		// No request is sent; the indicator is cleared in a post so that it runs after this
		// listener returns.
		if (!hasMore) {
            ToastUtil.showNoMoreDatasInfo(this);
			dreamerView.post(new Runnable() {
				@Override
				public void run() {
					dreamerView.onRefreshComplete();
				}
			});
		} else {
			load(true);
		}
	}

    /**
     *  处理用户更新的广播
     */
    private synchronized void onUserUpdated(User changed) {
        // Replaces the first user with a matching id by the broadcast copy, first moving the
        // existing card's dreams onto that copy so they are kept. Because set does not change the
        // list size, calling it inside the for-each loop is allowed, and the loop then stops. For
        // example, ids [3, 7] and an update for 7 replace index 1 and notify the adapter; an
        // unknown id triggers no notification.
        int i = 0;
        int changedPos = -1;
        for (User dreamer : dreamerCards) {
            if (dreamer.getId() == changed.getId()) {
                changed.setDreams(dreamer.getDreams());
                dreamerCards.set(i, changed);
                changedPos = i;
                break;
            }
            i++;
        }
        if (changedPos >= 0) {
            dreamerAdapter.notifyDataSetChanged();
        }
    }

    /**
     *  广播处理
     */
    private void parseBroadcast(Context context, Intent intent) {
        // Only UserUpdated is handled; any other parsed action falls to the default case and is
        // ignored.
        TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
        switch (action) {
            case UserUpdated:
                onUserUpdated((User) intent.getSerializableExtra("user"));
                break;
            default:
                break;
        }
    }
}
