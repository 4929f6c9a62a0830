/*
 * Shows a horizontal strip of avatars of the users who liked a feed, plus a like-count label that
 * opens the full liker list. fillLikes replaces the list from Like objects. setFeedInfo has to be
 * called before the posted init runs; init then takes the like button from the feed view's holder
 * and registers this view as the feed adapter's data-set callback. When that callback fires, the
 * current user is added to the front of the list or removed from it, according to the button's
 * checked state. The adapter's notifyDataSetChanged hides the whole view while the list is empty
 * and refreshes the count text.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.FeedLikerActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.adapters.AbstractFeedAdapter;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Like;
import me.tenyears.futureline.beans.Stats;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.RuntimeInfo;

public class FeedLikerListView extends FrameLayout implements
		AbstractFeedAdapter.DataSetChangedCallback {
	private HListView likerListView;

	private List<User> likerList = new ArrayList<User>();
	private FeedLikerAdapter adapter = new FeedLikerAdapter();

	private TextView txtAdmireNum;
	private CheckBox btnLikeInFeedView;

	/** The height of the FeedLikerListView */
	private int height;

	/** Format string of admire number, contains html */
	private String admireNumFormat;

	private Feed feed;
	private View feedView;
	private AbstractFeedAdapter feedAdapter;

	public FeedLikerListView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		admireNumFormat = ResourceUtil.getString(context,
				R.string.admire_num_format);

		// Deferring init with post lets findViewById and getLayoutParams run after inflation ends,
		// and after any setFeedInfo call made in the same pass.
		post(new Runnable() {

			@Override
			public void run() {
				init();
			}
		});
	}

	private void init() {
		// Without both a feed view and a feed adapter no like button is captured, so
		// onDataSetChanged later does nothing.
		if (feedView != null && feedAdapter != null) {
			AbstractFeedAdapter.FeedViewHolder holder = (AbstractFeedAdapter.FeedViewHolder) feedView.getTag();
			btnLikeInFeedView = holder.getLikeButton();

			feedAdapter.setDataSetChangedCallback(this);
		}

		likerListView = (HListView) findViewById(R.id.likerList);
		txtAdmireNum = (TextView) findViewById(R.id.txtAdmireNum);
		// A wrap_content or match_parent height is negative here. In that case, and before init
		// when height is 0, notifyDataSetChanged skips all view updates; the end of init shows the
		// likes already held.
		height = getLayoutParams().height;

		likerListView.setAdapter(adapter);

		final Context context = getContext();
		Drawable start = ResourceUtil.getDrawable(context,
				R.drawable.feed_detail_admire_num_gradient);
		Drawable end = ResourceUtil.getDrawable(context,
				R.drawable.manu_arrow);
		int manuArrowSize = CommonUtil.dp2pxInt(context, 15);

		start.setBounds(0, 0, CommonUtil.dp2pxInt(context, 80), height);
		end.setBounds(0, 0, manuArrowSize, manuArrowSize);

		txtAdmireNum.setCompoundDrawables(start, null, end, null);
		txtAdmireNum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no likers, clicking the count opens nothing.
				if(likerList.size() > 0) {
					FeedLikerActivity.startActivity((Activity)context, feed);
				}
			}
		});

		likerListView.setEnabled(false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A null or empty argument clears the strip, and notifyDataSetChanged then hides the view.
	 */
	public void fillLikes(List<Like> likes) {
		likerList.clear();
		if (likes != null && !likes.isEmpty()) {
			for (Like like : likes) {
				likerList.add(like.getUser());
			}
		}

		adapter.notifyDataSetChanged();
	}

	public void setFeedInfo(AbstractFeedAdapter adapter, View feedView,
			Feed feed) {
		this.feedAdapter = adapter;
		this.feedView = feedView;
		this.feed = feed;
	}

	@Override
	public void onDataSetChanged() {
		if (btnLikeInFeedView != null) {
			// The checked state is read now, before the asynchronous user lookup, so the callback
			// acts on the state at the moment the data set changed.
			final boolean liked = btnLikeInFeedView.isChecked();
			RuntimeInfo.getCurrentUser(getContext(),
					new RuntimeInfo.UserGotCallback() {

						@Override
						public void callback(User currentUser) {
							if (currentUser == null)
								return;

							// The loop does not break, so deleteIndex ends at the last match. For
							// example, with current user id 7 and liker ids [3, 7, 9], deleteIndex
							// is 1. An unliked button then removes that entry, leaving [3, 9],
							// while a liked one leaves the list unchanged.
							int index = 0, deleteIndex = -1;
							for (User user : likerList) {
								if (currentUser.getId() == user.getId()) {
									deleteIndex = index;
								}
								index++;
							}

							// The two branches keep the current user in the list at most once:
							// adding only when absent, and removing only when present.
							if (liked && deleteIndex < 0) {
								//Add a new current user like
								likerList.add(0, currentUser);
								
							} else if (!liked && deleteIndex >= 0) {
								//Delete the current user like
								likerList.remove(deleteIndex);
							}

							adapter.notifyDataSetChanged();
						}
					}, false);

		}
	}

	private class FeedLikerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return likerList.size();
		}

		@Override
		public Object getItem(int position) {
			return likerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are positions, so an id names a slot rather than a user and shifts when
			// someone is added at the front.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.feed_liker_item, parent, false);

				holder = new ViewHolder();
				holder.imgLiker = (ImageView) convertView
						.findViewById(R.id.imgLiker);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.refreshUI((User) getItem(position), convertView);

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (height <= 0)
				return;

			int visibility = getVisibility();
			// The view is shown only while there is at least one liker, and its visibility is
			// reset only when that changes.
			int newVisibility = likerList.isEmpty() ? View.GONE : View.VISIBLE;
			boolean show = (newVisibility == View.VISIBLE);

			//If the visibility is changing, set the new visibility
			if (visibility != newVisibility) {
				txtAdmireNum.setVisibility(show ? View.VISIBLE : View.GONE);
				setVisibility(newVisibility);
			}
			
			//If txtAdmireNum is visible, also update the text
			if(txtAdmireNum.getVisibility() == View.VISIBLE) {
				// The count comes from the feed's stats rather than from likerList, so it can
				// differ from the number of avatars shown. Null stats show 0.
				Stats stats = feed.getStats();
				int nLikes = stats == null ? 0 : stats.getNLikes();
				txtAdmireNum.setText(Html.fromHtml(MessageFormat.format(
								admireNumFormat,
								String.valueOf(nLikes))));
			}
		}
	}

	private class ViewHolder {
		private ImageView imgLiker;

		private void refreshUI(final User user, View convertView) {
			ResourceUtil.loadImage(imgLiker, user.getAvatar(), 0, 0);

			// Rows are recycled, so the click listener is replaced on every bind; the click
			// therefore opens the profile of the user bound last to this row.
			imgLiker.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					PersonalActivity.startActivity((Activity) getContext(),
							user.getId());
				}
			});
		}
	}
}
