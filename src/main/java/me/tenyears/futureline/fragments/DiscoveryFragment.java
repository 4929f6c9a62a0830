/*
 * Builds the discovery screen from six section views (topics, channels, dreams, dreamers, dream
 * groups, feeds) inside a pull-to-refresh container, and loads all six together. It first loads
 * after the activity is created and again on each pull. A shared counter of completion callbacks
 * decides when the spinner stops and pulling is allowed again. A broadcast receiver is registered
 * on the host activity in onCreate and removed in onDestroy; it sends changed or deleted objects
 * to the matching section. The topic view's auto-skip runs only while the fragment is resumed, and
 * tapping the search bar opens the search screen.
 */
package me.tenyears.futureline.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.TouchableLinearLayout;
import me.tenyears.futureline.R;
import me.tenyears.futureline.SearchActivity;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.DreamGroup;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.views.DiscoveryChannelView;
import me.tenyears.futureline.views.DiscoveryDreamGroupView;
import me.tenyears.futureline.views.DiscoveryDreamView;
import me.tenyears.futureline.views.DiscoveryDreamerView;
import me.tenyears.futureline.views.DiscoveryFeedView;
import me.tenyears.futureline.views.DiscoveryTopicView;

public class DiscoveryFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private final static String TAG = DiscoveryFragment.class.getSimpleName() ;
	
	/**
	 * Cached in onCreate so that onDestroy unregisters the receiver from the same activity it was
	 * registered on.
	 */
	private Activity activity ;
	private BroadcastReceiver broadcastReceiver ;
	
	private View contentView ;
	/**
	 * Number of section callbacks received since the last call to load; reset to zero at the start
	 * of each load.
	 */
	private int loadedCount ;

	private SwipeRefreshLayout refreshView ;
	private DiscoveryTopicView topicView ;
	private DiscoveryChannelView channelView ;
	private DiscoveryDreamView dreamView ;
	private DiscoveryDreamerView dreamerView ;
	private DiscoveryDreamGroupView groupView ;
	private DiscoveryFeedView feedView ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this.getActivity();
		this.broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DiscoveryFragment.this.parseBroadcast(context, intent);
			}
		};
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction(BroadcastAction.DreamUpdated.name());
		intentFilter.addAction(BroadcastAction.DreamDeleted.name());
		intentFilter.addAction(BroadcastAction.UserUpdated.name());
		intentFilter.addAction(BroadcastAction.DreamGroupUpdated.name());
		intentFilter.addAction(BroadcastAction.DreamGroupDeleted.name());
		intentFilter.addAction(BroadcastAction.FeedUpdated.name());
		intentFilter.addAction(BroadcastAction.FeedDeleted.name());
		this.activity.registerReceiver(this.broadcastReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.contentView = inflater.inflate(R.layout.fragment_discovery, container, false);

		CommonUtil.resetTopViewHeight(activity, this.contentView.findViewById(R.id.searchBar));	
		TouchableLinearLayout searchView = (TouchableLinearLayout) this.contentView.findViewById(R.id.searchView);
		View txtSearch = this.contentView.findViewById(R.id.txtSearch);
	
		this.refreshView = (SwipeRefreshLayout) this.contentView.findViewById(R.id.refreshView) ;
		this.topicView = (DiscoveryTopicView) this.contentView.findViewById(R.id.topicView) ;
		this.channelView = (DiscoveryChannelView) this.contentView.findViewById(R.id.channelView) ;
		
		this.dreamView = (DiscoveryDreamView) this.contentView.findViewById(R.id.dreamView) ;
		this.dreamerView = (DiscoveryDreamerView) this.contentView.findViewById(R.id.dreamerView) ;
		
		this.groupView = (DiscoveryDreamGroupView) this.contentView.findViewById(R.id.groupView) ;
		this.feedView = (DiscoveryFeedView) this.contentView.findViewById(R.id.feedView) ;
		
		searchView.setLinkageViews(txtSearch) ;
		searchView.setOnClickListener(this);
		txtSearch.setOnClickListener(this);
		
		// 刷新样式
		refreshView.setColorSchemeResources(ResourceUtil.getDefaultColorSchemeResources());
		// Pulling stays off until the first load finishes; the load listener turns it back on once
		// the sixth callback arrives.
		refreshView.setEnabled(false);
		refreshView.setOnRefreshListener(this);
			
		// give the topic view the focus
		topicView.setFocusable(true);
		topicView.setFocusableInTouchMode(true);
		topicView.requestFocus();
		
		topicView.setRefreshView(refreshView) ;
		return contentView ;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Posting defers the load to a later pass of the UI thread's queue, so it runs after
		// onActivityCreated has returned rather than inside it.
		contentView.post(new Runnable() {
			@Override public void run() {
				load() ;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Auto-skip is started here and stopped in onPause, so it only runs while the fragment is
		// visible and in the foreground.
		this.topicView.startOrStopAutoSkip(true) ;
	}

	@Override
	public void onPause() {
		this.topicView.startOrStopAutoSkip(false) ;
		super.onPause();
	}

	@Override
	public void onRefresh() {
		load() ;
	}
	
	/**
	 * All six sections share one listener, and each callback raises loadedCount. For example, once
	 * topics, channels, dreams, dreamers, groups and feeds have each reported, the count is 6, the
	 * spinner is cleared and pulling is enabled. The threshold of 6 must match the number of load
	 * calls below.
	 */
	private void load() {
		this.loadedCount = 0 ;		
		OnDataLoadedListener listener = new OnDataLoadedListener() {	
			@Override
			public void onDataLoaded(View view) {		
				DiscoveryFragment.this.loadedCount ++ ;
				
				// when all items loaded, clear refreshing flag
				if (DiscoveryFragment.this.loadedCount >= 6) {
					DiscoveryFragment.this.refreshView.setRefreshing(false);	
					DiscoveryFragment.this.refreshView.setEnabled(true);
				}
			}
		};
		
		// Pulling is disabled while the sections load, so a second refresh cannot start until the
		// count reaches six.
		this.refreshView.setEnabled(false);
		
		this.topicView.load(listener) ;
		this.channelView.load(listener) ;
		
		this.dreamView.load(listener) ;
		this.dreamerView.load(listener) ;
		
		this.groupView.load(listener) ;
		this.feedView.load(listener) ;
	}
	
	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the error is logged so that
		// super.onDestroy still runs.
		try {
			this.activity.unregisterReceiver(this.broadcastReceiver);
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
		this.broadcastReceiver = null;
		super.onDestroy();
	}
	
	/**
	 * Callback passed to each section view's load, used by load() to count finished sections.
	 */
	public interface OnDataLoadedListener {
		public void onDataLoaded(View view) ;
	}

	@Override
	public void onClick(View v) {
		// The search container and its text both open the search screen.
		switch(v.getId()){
		case R.id.searchView:
		case R.id.txtSearch:
			SearchActivity.startActivity(this.activity);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each update/delete pair shares one branch, and a boolean tells the section whether the
	 * object was deleted. The extra keys ("dream", "user", "dream_group", "feed") must match the
	 * keys the sender used.
	 */
	private void parseBroadcast(Context context, Intent intent) {
		BroadcastAction action = BroadcastAction.parse(intent.getAction());
		switch (action) {
		case DreamUpdated:
		case DreamDeleted:
			Dream dream = (Dream) intent.getSerializableExtra("dream");
			dreamView.onDreamChanged(dream, action == BroadcastAction.DreamDeleted);
			break;
		case UserUpdated:
			User user = (User) intent.getSerializableExtra("user");
			dreamerView.onUserUpdated(user) ;
			break;
		case DreamGroupUpdated:
		case DreamGroupDeleted:
			DreamGroup dreamGroup = (DreamGroup) intent.getSerializableExtra("dream_group");
			groupView.onDreamGroupChanged(dreamGroup, action == BroadcastAction.DreamGroupDeleted);
			break;
		case FeedUpdated:
		case FeedDeleted:
			Feed feed = (Feed) intent.getSerializableExtra("feed");
			feedView.onFeedChanged(feed, action == BroadcastAction.FeedDeleted) ;
			break;
		default:
			break;
		}
	}
}
