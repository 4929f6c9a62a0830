/*
 * Shows a paged list of a given user's friends, fetched through the action_friends API request
 * using the session token, the user's id, a start offset and a page size of 20. A pull-down
 * refresh reloads from offset 0 and replaces the list; the bottom load-more appends the next page
 * starting at the current adapter count. hasMoreFriends carries the server's paging state between
 * the response handler and the refresh view, deciding whether bottom loading stays enabled.
 * Tapping a row opens that friend's personal page.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.adapters.MyFriendsAdapter;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.RuntimeInfo;

public class MyFriendsActivity extends TenYearsActivity implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshListView.OnLoadMoreListener {
	private SwipeRefreshListView refreshView;
	private MyFriendsAdapter adapter;
	private List<User> friendList;
	private String apiKey;
	private User user;
	private TextView emptyView;
	private boolean hasMoreFriends;
	
	public static void startActivity(Activity currentActivity, String apiKey, String title, User user) {
		Intent intent = new Intent(currentActivity, MyFriendsActivity.class);
        
		intent.putExtra("api_key", apiKey);
		intent.putExtra("title", title);
		intent.putExtra("user", user);
        currentActivity.startActivity(intent);

        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_contact_detail);
		
		Intent intent = getIntent();
		
		this.user     = (User) intent.getSerializableExtra("user");
		this.apiKey   = intent.getStringExtra("api_key");
		hasMoreFriends = true;

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
		
		refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);
		
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
		
		initListView();
		
		refreshView.setOnRefreshListener(this);
		refreshView.setOnLoadMoreListener(this);
		
        CommonUtil.postInHandler(new Runnable() {
			@Override
			public void run() {
				// The first page, offset 0, is requested through CommonUtil.postInHandler rather
				// than called directly inside onCreate.
				load(false);
			}		
		});
	}
	
	private void initListView() {
		final ListView listView = refreshView.getListView();
		
		friendList = new ArrayList<User>();
		adapter    = new MyFriendsAdapter(this, friendList);
		
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView = (TextView) findViewById(R.id.emptyView));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// ListView positions count header views, so they are subtracted to index
				// friendList.
				PersonalActivity.startActivity(MyFriendsActivity.this, friendList.get(position - listView.getHeaderViewsCount()).getId());
			}
        });
	}
	
	public void onBackClick(View view) {
		onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	private void load(final boolean loadMore) {
		// The offset is the number of rows already loaded. For example, after 40 rows the next
		// request asks for 20 starting at 40.
		int start = loadMore ? adapter.getCount() : 0;
		ActionProperty property = new ActionProperty(this, R.xml.action_friends, apiKey);
        property.fillArgumentValues(RuntimeInfo.getToken(this), String.valueOf(user.getId()), String.valueOf(start), "20");
        
        ApiAction<List<User>> api = new ApiAction<List<User>>(this,
        	property,
        	new ApiAction.OnSuccessListener<List<User>>() {
        		@Override
        		public void onSuccess(ApiAction<List<User>> action, ApiResponse<List<User>> response) {
        			// Success, failure and empty responses all end in onLoadFinished, so the
        			// refresh indicator is cleared whatever the outcome.
        			refreshFriends(response.getData(), loadMore, response.isHasMore());
        			onLoadFinished();
        		}
        	},
        	new ApiAction.OnFailListener<List<User>>() {
				@Override
				public void onFail(ApiAction<List<User>> action) {
					onLoadFinished();
				}
				@Override
				public void onEmpty(ApiAction<List<User>> action) {
					onLoadFinished();
				}        		
        	}
        );
        
        api.execute(new TypeReference<ApiResponse<List<User>>>(){});
	}
	
	private void refreshFriends(List<User> data, boolean loadMore, boolean hasMore) {
		boolean notify = true;
		
		// A refresh clears the list before adding the new page. An empty load-more page adds
		// nothing, stops further paging and shows a toast. Any other load-more page adopts the
		// server's hasMore flag.
		if (!loadMore) {
			hasMoreFriends = true;
			friendList.clear();
		} else if (data.isEmpty()) {
			hasMoreFriends = false;
			notify = false;
			ToastUtil.showNoMoreDatasInfo(this);
		} else {
			hasMoreFriends = hasMore;
		}
		
		if (notify) {
			friendList.addAll(data);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void onLoadFinished() {
		refreshView.onRefreshComplete();
		// Bottom loading stays enabled only while more pages are expected.
		refreshView.setBottomRefreshEnabled(hasMoreFriends);
		// The empty view text is set only once a load has finished.
		emptyView.setText(R.string.no_friends);
	}
	
	@Override
	public void onRefresh() {
		load(false);
	}
	
	@Override
	public void onLoadMore() {
		// With no more pages, no request is sent; the indicator that the swipe started is cleared
		// through a posted call instead.
		if (!hasMoreFriends) {
			ToastUtil.showNoMoreDatasInfo(this);
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
		} else {
			load(true);
		}
	}

}
