/*
 * Lists the users who liked a given Feed, with pull-to-refresh, and opens a user's personal page
 * when a row is tapped. The Feed arrives as the "feed" extra. load builds an API request keyed by
 * the feed's api key type plus "Liker", and on success replaces userList wholesale and notifies
 * the adapter. MemberAdapter and the item click listener both read userList directly, so any
 * change to it must be followed by notifyDataSetChanged. The first load is posted to the content
 * view, and each swipe refresh calls the same load.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import me.tenyears.common.views.RoundImageView;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.beans.UserObject;
import me.tenyears.futureline.utils.RuntimeInfo;

public class FeedLikerActivity extends TenYearsActivity {
    private SwipeRefreshListView refreshView;
    private TextView emptyView;
    private Feed feed;
    /**
     * Single backing list for the adapter and the click handler; row positions index it directly.
     */
    private List<UserObject> userList;
    private BaseAdapter adapter;

    public static void startActivity(Activity currentActivity, Feed feed) {
        Intent intent = new Intent(currentActivity, FeedLikerActivity.class);
        intent.putExtra("feed", feed);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);
        emptyView = (TextView) findViewById(R.id.emptyView);
        ListView listView = refreshView.getListView();
        listView.setDividerHeight(0);
        listView.setDivider(null);
        // ListView shows emptyView by itself whenever the adapter reports zero rows.
        listView.setEmptyView(emptyView);

        ((TextView) findViewById(R.id.title)).setText(R.string.admire_list_title);

        feed = (Feed) getIntent().getSerializableExtra("feed");

        userList = new ArrayList<>();
        adapter = new MemberAdapter();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps one-to-one onto userList, which holds only while no header rows
                // are added to the list.
                PersonalActivity.startActivity(FeedLikerActivity.this, userList.get(position).getUser().getId());
            }
        });

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        // Posting defers the first load until the content view processes its queue, after onCreate
        // has returned.
        CommonUtil.getContentView(this).post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load() {
        // A feed whose getApiKeyType returns "dream" would select the "dreamLiker" entry of
        // action_feed_liker.
        String apiKey = feed.getApiKeyType() + "Liker";
        ActionProperty prop = new ActionProperty(this, R.xml.action_feed_liker, apiKey);
        // Start is the current time in seconds and lastId is "0", so every call, refresh included,
        // requests from the same starting point.
        String start = String.valueOf(System.currentTimeMillis() / 1000);
        String lastId = "0";
        // The argument order (token, feed id, start, lastId) must match the argument order
        // declared for the selected action.
        prop.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(feed.getId()),
                start, lastId);
        ApiAction<List<UserObject>> action = new ApiAction<>(this, prop,
                new ApiAction.OnSuccessListener<List<UserObject>>() {
                    @Override
                    public void onSuccess(ApiAction<List<UserObject>> action,
                                          ApiResponse<List<UserObject>> response) {
                        List<UserObject> newData = response.getData();
                        // Null or empty data clears the list rather than keeping stale rows, so
                        // the empty view appears.
                        if (newData != null && !newData.isEmpty()) {
                            userList.clear();
                            userList.addAll(newData);
                            adapter.notifyDataSetChanged();
                        } else {
                            userList.clear();
                            adapter.notifyDataSetChanged();
                            emptyView.setText(null);
                        }
                        // Stops the refresh spinner in both branches so the swipe gesture is never
                        // left hanging.
                        refreshView.onRefreshComplete();
                    }
                },
                new ApiAction.OnFailListener<List<UserObject>>() {
                    @Override
                    public void onFail(ApiAction<List<UserObject>> action) {
                        // On failure userList is left untouched, so rows from an earlier
                        // successful load stay visible.
                        emptyView.setText(null);
                        refreshView.onRefreshComplete();
                    }

                    @Override
                    public void onEmpty(ApiAction<List<UserObject>> action) {
                        // An empty response is handled exactly like a failure.
                        onFail(action);
                    }
                }
        );

        // The anonymous TypeReference subclass keeps the full generic type at runtime so fastjson
        // can build List<UserObject> items.
        action.execute(new TypeReference<ApiResponse<List<UserObject>>>(){});
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; the list does not rely on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row once and caches its child views in a ViewHolder stored as the tag.
            // Recycled rows reuse that holder instead of looking the views up again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(FeedLikerActivity.this)
                        .inflate(R.layout.simple_user_item, parent, false);
                viewHolder.imgUser = (RoundImageView) convertView.findViewById(R.id.imgUser);
                viewHolder.txtUser = (TextView) convertView.findViewById(R.id.txtUser);
                viewHolder.txtMotto = (TextView) convertView.findViewById(R.id.txtMotto);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.refreshUI((UserObject) getItem(position));
            return convertView;
        }
    }

    private class ViewHolder {
        private RoundImageView imgUser;
        private TextView txtUser;
        private TextView txtMotto;

        private void refreshUI(UserObject userObject) {
            User user = userObject.getUser();
            txtUser.setText(user.getUsername());
            ResourceUtil.loadImage(imgUser, user.getAvatar(), 0, 0);
            String motto = user.getMotto();
            txtMotto.setText(motto);
            // The motto line is hidden when the motto is null or empty, so rows without one
            // collapse to the name and avatar.
            txtMotto.setVisibility(TextUtils.isEmpty(motto) ? View.GONE : View.VISIBLE);
        }
    }
}
