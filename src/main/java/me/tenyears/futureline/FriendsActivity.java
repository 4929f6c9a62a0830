/*
 * Shows a paged list of users fetched from the server for the user passed in the intent, with
 * pull-to-refresh and load-more. onCreate reads the extras written by startActivity, builds the
 * list, queues the first load and registers a receiver for user-updated broadcasts that onDestroy
 * unregisters. load requests one page of 20 at an offset, and its callbacks feed refreshFriends
 * and then onLoadFinished, which share friendList, adapter and hasMoreFriends. Tapping a row opens
 * either a chat or a profile, chosen by the chat_when_click extra.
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
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.adapters.FriendsAdapter;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

public class FriendsActivity extends TenYearsActivity implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshListView.OnLoadMoreListener {
    private static final String TAG = FriendsActivity.class.getSimpleName();

    private User user;
    private String apiKey;
    private SwipeRefreshListView refreshView;
    private FriendsAdapter adapter;
    private List<User> friendList;
    private TextView txtEmptyTitle;
    private TextView txtEmptyContent;
    private ViewGroup emptyContent;
    /**
     * Set by refreshFriends from the server's hasMore flag, and forced false when a page comes
     * back empty; it gates onLoadMore and the list's bottom refresh.
     */
    private boolean hasMoreFriends;
    private BroadcastReceiver broadcastReceiver;
    private boolean chatWhenClick;

    /**
     * Uses the defaults: follow button shown, and a tap opens the profile rather than a chat.
     */
    public static void startActivity(Activity currentActivity, String apiKey, String title, User user) {
        startActivity(currentActivity, apiKey, title, user, true, false);
    }

    /**
     * The extra keys written here must match the ones read back in onCreate and initListView.
     */
    public static void startActivity(Activity currentActivity, String apiKey, String title, User user, boolean showFollowButton, boolean chatWhenClick) {
        Intent intent = new Intent(currentActivity, FriendsActivity.class);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("title", title);
        intent.putExtra("user", user);
        intent.putExtra("show_follow_button", showFollowButton);
        intent.putExtra("chat_when_click", chatWhenClick);
        currentActivity.startActivity(intent);
        // This slide-in is undone by the reverse slide in finish.
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_friends);

        Intent intent = getIntent();
        // The user is needed, because load dereferences user.getId() on every request.
        user = (User) intent.getSerializableExtra("user");

        apiKey = intent.getStringExtra("api_key");
        chatWhenClick = intent.getBooleanExtra("chat_when_click", false);

        this.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        ((TextView) this.findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);

        CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));

        txtEmptyTitle = (TextView) findViewById(R.id.txtEmptyTitle);
        txtEmptyContent = (TextView) findViewById(R.id.txtEmptyContent);
        emptyContent = (ViewGroup) findViewById(R.id.emptyContent);

        // This must run before the first load, since load reads adapter.getCount() and
        // refreshFriends writes into friendList.
        initListView();

        refreshView.setOnRefreshListener(this);
        refreshView.setOnLoadMoreListener(this);

        // Posting defers the first request until after onCreate has returned.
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
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, so any error is logged
        // rather than allowed to break destruction.
        try {
            unregisterReceiver(broadcastReceiver);
        }
        catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }

        broadcastReceiver = null;
        super.onDestroy();
    }

    private void initListView() {
        final ListView listView = refreshView.getListView();
        friendList = new ArrayList<>();
        adapter = new FriendsAdapter(this, friendList);
        // The default of true matches the short startActivity overload.
        adapter.setShowFollowButton(getIntent().getBooleanExtra("show_follow_button", true));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.emptyView));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header rows, so they are subtracted to reach the friendList
                // index; with one header, position 3 maps to index 2.
                User user = friendList.get(position-listView.getHeaderViewsCount());

                if (FriendsActivity.this.chatWhenClick) {
                    User currentUser = RuntimeInfo.getCurrentUser(FriendsActivity.this);
                    ChatUser myChatUser = TenYearsUtil.createChatUser(currentUser);
                    ChatUser friend = TenYearsUtil.createChatUser(user);
                    ChatActivity.startActivity(FriendsActivity.this, myChatUser, friend);
                }
                else {
                    PersonalActivity.startActivity(FriendsActivity.this, user.getId());
                }
            }
        });
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish makes every exit, including the back button, play the reverse of the
        // opening slide.
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    private void load(final boolean loadMore) {
        // For a full reload the offset is 0; for load-more it is the adapter's row count, so after
        // two full pages of 20 the next request asks from offset 40.
        int offset = loadMore ? adapter.getCount() : 0;
        ActionProperty property = new ActionProperty(this, R.xml.action_friends, apiKey);
        // The values are token, user id, offset and page size, in the order the action_friends
        // argument definitions expect.
        property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(user.getId()), String.valueOf(offset), "20");
        ApiAction<List<User>> action = new ApiAction<>(this, property, new ApiAction.OnSuccessListener<List<User>>() {
            @Override
            public void onSuccess(ApiAction<List<User>> action, ApiResponse<List<User>> response) {
                refreshFriends(response.getData(), loadMore, response.isHasMore());
                onLoadFinished();
            }
        }, new ApiAction.OnFailListener<List<User>>() {
            @Override
            public void onFail(ApiAction<List<User>> action) {
                // Failure and empty responses only end the refresh indicator, leaving the list and
                // hasMoreFriends as they were.
                onLoadFinished();
            }

            @Override
            public void onEmpty(ApiAction<List<User>> action) {
                onLoadFinished();
            }
        });
        // The anonymous TypeReference subclass keeps the generic type List<User> at runtime so
        // fastjson can deserialize the response into it.
        action.execute(new TypeReference<ApiResponse<List<User>>>(){});
    }

    private void refreshFriends(List<User> list, boolean loadMore, boolean hasMore) {
        boolean shouldRefresh = true;
        // An empty page always ends paging, whatever hasMore the server reports.
        hasMoreFriends = list.isEmpty() ? false : hasMore;
        // A full reload replaces the list, even with an empty result; a load-more that returns
        // nothing shows the no-more toast and leaves the adapter untouched.
        if (!loadMore) {
            friendList.clear();
        }
        else {
            if (list.isEmpty()) {
                ToastUtil.showNoMoreDatasInfo(this);
                shouldRefresh = false;
            }
        }
        if (shouldRefresh) {
            friendList.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs after every outcome: it stops the indicator, enables bottom loading only while more
     * pages remain, and refreshes the empty-state text.
     */
    private void onLoadFinished() {
        refreshView.onRefreshComplete();
        refreshView.setBottomRefreshEnabled(hasMoreFriends);
        fillEmptyView();
    }

    @Override
    public void onRefresh() {
        load(false);
    }

    @Override
    public void onLoadMore() {
        if (!hasMoreFriends) {
            ToastUtil.showNoMoreDatasInfo(this);
            // Completion is deferred to the view's message queue instead of being called inside
            // the load-more callback.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.onRefreshComplete();
                }
            });
        }
        else {
            load(true);
        }
    }

    /**
     * Only the follower and following flags are copied, and only into the first list entry with
     * the same id as the broadcast user.
     */
    private void parseBroadcast(Context context, Intent intent) {
        TenYearsConst.BroadcastAction action = TenYearsConst.BroadcastAction.parse(intent.getAction());
        if (action == TenYearsConst.BroadcastAction.UserUpdated) {
            User user = (User)intent.getSerializableExtra("user");
            for (User item : friendList) {
                if (user.getId() == item.getId()) {
                    item.getRelationship().setIsFollower(user.getRelationship().isFollower());
                    item.getRelationship().setIsFollowing(user.getRelationship().isFollowing());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * The text is set after every load, but ListView only shows the empty view while the adapter
     * has no rows. A non-null tag on emptyContent acts as a one-shot flag: the fade-in plays once,
     * and clearing the tag stops later calls from replaying it.
     */
    private void fillEmptyView() {
        String title = ResourceUtil.getString(this, R.string.no_friends);
        String content = ResourceUtil.getString(this, R.string.contact_follow_empty_hint_content);

        txtEmptyTitle.setText(title);
        txtEmptyContent.setText(content);
        emptyContent.setVisibility(View.VISIBLE);

        if (emptyContent.getTag() != null) {
            emptyContent.setTag(null);
            emptyContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short));
        }
    }
}
