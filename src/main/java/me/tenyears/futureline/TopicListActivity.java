/*
 * Shows a paged list of topics, or of specials when the is_special extra is true, with
 * pull-to-refresh and load-more. onCreate builds the list and hands the first load(false) to
 * CommonUtil.postInHandler. onRefresh reloads from index 0, and onLoadMore appends from the
 * current adapter count, but only while hasMore is set. Each request ends in onLoadFinished,
 * whether it succeeded, came back empty or failed; a successful one first passes its data to
 * refreshTopics, which replaces or extends topicList and updates hasMore. Subclasses can change
 * the adapter, title, page size and type argument through the protected hooks.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.adapters.TopicListAdapter;
import me.tenyears.futureline.beans.Special;
import me.tenyears.futureline.beans.Topic;
import me.tenyears.futureline.utils.RuntimeInfo;

public class TopicListActivity extends TenYearsActivity implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshListView.OnLoadMoreListener {

	protected List<Topic> topicList;
	protected BaseAdapter adapter;
	protected SwipeRefreshListView refreshView;
	protected TextView emptyView;
	/**
	 * Whether the server reported another page. Only refreshTopics sets it; onLoadFinished reads
	 * it to enable bottom refresh, and onLoadMore reads it to allow or refuse a further load.
	 */
	private boolean hasMore;
	/**
	 * Read once from the intent in onCreate; it picks the title, the API key, the type argument
	 * and the response type that is parsed.
	 */
	private boolean isSpecial;

	public static void startActivity(Activity currentActivity, boolean isSpecial) {
		Intent data = new Intent(currentActivity, TopicListActivity.class);
		data.putExtra("is_special", isSpecial);
		currentActivity.startActivity(data);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_topic_list);
		this.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

		this.isSpecial = getIntent().getBooleanExtra("is_special", false);
		((TextView) findViewById(R.id.title)).setText(getTitleResId());
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));

		refreshView = (SwipeRefreshListView) findViewById(R.id.refreshView);
		emptyView = (TextView) findViewById(R.id.emptyView);
		initListView();
		refreshView.setOnRefreshListener(this);
		refreshView.setOnLoadMoreListener(this);

		// The first load waits until the list view and both listeners are set up and is passed to
		// the handler helper rather than run inline.
		CommonUtil.postInHandler(new Runnable() {
			@Override
			public void run() {
				load(false);
			}
		});
	}
	
	protected void initListView(){
		final ListView listView = refreshView.getListView();
		
		this.topicList = new ArrayList<Topic>();
		adapter = new TopicListAdapter(this, topicList);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		// The empty view shows whenever topicList is empty, but its text is set to no_topics only
		// in onLoadFinished.
		listView.setEmptyView(emptyView);
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}

	protected int getTitleResId() {
		return isSpecial ? R.string.all_special : R.string.all_topic;
	}
	
	protected int getPageLimit() {
		return 30;
	}
	
	protected String getTypeForLoad() {
		return isSpecial ? null : "1";
	}
	
	@SuppressWarnings("unchecked")
	private void load(final boolean loadMore) {
		// The adapter count is the paging offset: with 30 topics shown and a page limit of 30,
		// load(true) asks for the page starting at 30, while a refresh always starts at 0.
		int startIndex = loadMore ? adapter.getCount() : 0;
		final String apiKey = isSpecial ? "special" : "topic";
		String token = RuntimeInfo.getToken(this);
		ActionProperty property = new ActionProperty(this, R.xml.action_topics, apiKey);
		// Values are filled by position in the order token, type, start index, page limit.
		property.fillArgumentValues(token, getTypeForLoad(), String.valueOf(startIndex), String.valueOf(getPageLimit()));
		ApiAction<List<Topic>> action = new ApiAction<List<Topic>>(this, property, new ApiAction.OnSuccessListener<List<Topic>>() {
			@Override
			public void onSuccess(ApiAction<List<Topic>> action, ApiResponse<List<Topic>> response) {
				refreshTopics(response.getData(), loadMore, response.isHasMore());
				onLoadFinished();
			}
		}, new ApiAction.OnFailListener<List<Topic>>() {
			@Override
			public void onEmpty(ApiAction<List<Topic>> action) {
				onLoadFinished();
			}

			@Override
			public void onFail(ApiAction<List<Topic>> action) {
				onLoadFinished();
			}
		});
		// The response is parsed as a list of Special when isSpecial is set, otherwise as a list
		// of Topic; both arrive through the same List<Topic> success callback.
		if(isSpecial) {
			action.execute(new TypeReference<ApiResponse<List<Special>>>() {
			});
		}else {
			action.execute(new TypeReference<ApiResponse<List<Topic>>>() {
			});
		}
		
	}

	protected void refreshTopics(List<Topic> list, boolean append, boolean hasMore) {
		// An empty page always ends paging, whatever the server's hasMore flag says.
		this.hasMore = list.isEmpty() ? false : hasMore;
		boolean dataChanged = true;
		if (!append) {
			this.topicList.clear();
		} else {
			// Appending an empty page leaves the list untouched and only tells the user there is
			// nothing more. A refresh with an empty page still clears the list, so the empty view
			// appears.
			if (list.isEmpty()) {
				dataChanged = false;
				ToastUtil.showNoMoreDatasInfo(this);
			}
		}

		if (dataChanged) {
			topicList.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}

	private void onLoadFinished() {
		refreshView.onRefreshComplete();
		// On an empty or failed response hasMore keeps its previous value, so load-more stays as
		// it was before the request.
		refreshView.setBottomRefreshEnabled(hasMore);
		emptyView.setText(R.string.no_topics);
	}

	@Override
	public void onRefresh() {
		load(false);
	}

	@Override
	public void onLoadMore() {
		if (!hasMore) {
			ToastUtil.showNoMoreDatasInfo(this);
			// Completion is posted to the view's queue rather than called directly, so it runs
			// after this listener callback has returned.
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
