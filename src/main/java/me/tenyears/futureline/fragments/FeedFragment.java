/*
 * Shows the friend feed list in a FeedView, which is loaded once after the activity is created. A
 * receiver registered on the host activity in onCreate and removed in onDestroy keeps the list
 * current. Updated and deleted feeds are passed on with a delete flag, added feeds are inserted,
 * and a deleted dream is passed on so the view can react to it.
 */
package me.tenyears.futureline.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;
import me.tenyears.futureline.views.FeedView;

public class FeedFragment extends Fragment {

	private final static String TAG = FeedFragment.class.getSimpleName() ;

	private BroadcastReceiver broadcastReceiver ;
	private FeedView feedView ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				FeedFragment.this.parseBroadcast(context, intent) ;
			}
		};
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction(BroadcastAction.FeedUpdated.name());
		intentFilter.addAction(BroadcastAction.FeedAdded.name());
		intentFilter.addAction(BroadcastAction.FeedDeleted.name());
		intentFilter.addAction(BroadcastAction.DreamDeleted.name());
		// Registered in onCreate, before the view exists; broadcasts reach parseBroadcast only
		// while the fragment lives, and they use feedView once onCreateView has set it.
		this.getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feed, container, false);

		this.feedView = (FeedView) view.findViewById(R.id.feedView) ;
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.friend_feed) ;

		CommonUtil.resetTopViewHeight(getActivity(), view.findViewById(R.id.titleBar));	
		feedView.init(true, (TextView) view.findViewById(R.id.emptyView)) ;
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		feedView.load(false) ;
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the error is only logged,
		// so destruction still completes.
		try {
			this.getActivity().unregisterReceiver(this.broadcastReceiver);
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
		this.broadcastReceiver = null;
		super.onDestroy();
	}
	
	private void parseBroadcast(Context context, Intent intent) {
		BroadcastAction action = BroadcastAction.parse(intent.getAction()) ;
		switch (action) {
		// The dream object from the broadcast is passed to the view, which decides what happens to
		// its feeds.
		case DreamDeleted:
			Dream dream = (Dream) intent.getSerializableExtra("dream");
			feedView.onDreamDeleted(dream) ;
			break;
		case FeedUpdated:
		case FeedDeleted:
			Feed feed = (Feed) intent.getSerializableExtra("feed");
			feedView.onFeedChanged(feed, action == BroadcastAction.FeedDeleted) ;
			break;
		case FeedAdded:
			// feed and dream were declared under earlier case labels; they are still in scope here
			// but must be assigned again.
			feed = (Feed) intent.getSerializableExtra("feed");
			// 不显示私访梦想Feed
			dream = feed.getFeedDream();
			// A feed with no dream attached is still added; only a feed whose dream is private is
			// dropped.
			if (dream == null || !dream.isPrivate()) {
				feedView.onFeedAdded(feed) ;
			}
			break;
		default:
			break;
		}
	}
}
