/*
 * Shows follow notifications as rows of the FriendsAdapter user list with its follow button turned
 * off, adding the action text, an optional dream name and the date. The constructor and
 * notifyDataSetChanged copy each notification's user into the inherited userList in the same
 * order, so one position indexes both lists. getView lets the superclass build the row, then
 * shades it by the notification's viewed flag. The ContactFansViewHolder returned by
 * createViewHolder and wired by initViews fills the extra fields in refreshUI.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.consts.TenYearsConst;

public class ContactFollowAdapter extends FriendsAdapter {
	private final DateFormat DATE_FORMAT;

	private List<Notification> notificationList;

	public ContactFollowAdapter(Activity activity,
			List<Notification> notificationList) {
		// The superclass gets a null list; userList is filled right below from the notifications
		// instead.
		super(activity, null);
		setShowFollowButton(false);
		DATE_FORMAT = new SimpleDateFormat(ResourceUtil.getString(activity,
				R.string.short_date_format));

		this.notificationList = notificationList;
		userList = new ArrayList<>();
		for (Notification n : notificationList) {
			userList.add(n.getUser());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		Notification notification = notificationList.get(position);
		convertView
				.setBackgroundResource(notification.isViewed() ? R.drawable.white_item_bg
						: R.drawable.unread_item_bg);

		return convertView;
	}

	@Override
	protected int getLayoutResid() {
		return R.layout.contact_follow_item;
	}

	@Override
	protected ViewHolder createViewHolder() {
		// This holder subclass adds the three extra text views. initViews casts the holder back to
		// it, so these two overrides must change together.
		return new ContactFansViewHolder();
	}

	@Override
	protected void initViews(View convertView, ViewHolder holder) {
		super.initViews(convertView, holder);
		((ContactFansViewHolder) holder).txtContent = (TextView) convertView
				.findViewById(R.id.txtContent);
		((ContactFansViewHolder) holder).txtDreamName = (TextView) convertView
				.findViewById(R.id.txtDreamName);
		((ContactFansViewHolder) holder).txtDate = (TextView) convertView
				.findViewById(R.id.txtDate);
	}

	protected class ContactFansViewHolder extends FriendsAdapter.ViewHolder {
		private TextView txtContent, txtDreamName, txtDate;

		@Override
		protected void refreshUI(int position) {
			super.refreshUI(position);
			final Notification notification = notificationList.get(position);
			final Notification.Item item = notification.getItem();
			txtDate.setText(DATE_FORMAT.format(new Date(notification
					.getTimestamp() * 1000L)));
			txtUserName.setText(notification.getUser().getUsername());
			// type 5: a dream was followed, otherwise the user was followed
			if (item != null && item.getType() == 5) {
				txtContent.setText(R.string.followed_your_dream);
				txtDreamName.setText(item.getText());
				// The dream name's color follows the result matching the item's status.
				txtDreamName
						.setTextColor(TenYearsConst.FutureResult.getResultByStatus(
								item.getStatus()).getColor());
				txtDreamName.setVisibility(View.VISIBLE);

				View.OnClickListener goToUserHome = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PersonalActivity.startActivity(activity, notification
								.getUser().getId());
					}
				};
				imgUserHeader.setOnClickListener(goToUserHome);
				txtUserName.setOnClickListener(goToUserHome);
				txtUserName.setEnabled(true);
			} else {
				// Rows are recycled, so this branch undoes what the dream branch sets: it hides
				// the dream name, drops both click listeners and disables the name.
				txtContent.setText(R.string.followed_you);
				txtDreamName.setVisibility(View.GONE);
				imgUserHeader.setOnClickListener(null);
				txtUserName.setOnClickListener(null);
				txtUserName.setClickable(false);
				txtUserName.setEnabled(false);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// userList is rebuilt from notificationList before the superclass notifies, so positions
		// stay aligned after the notifications change.
		userList.clear();
		for (Notification notification : notificationList) {
			userList.add(notification.getUser());
		}
		super.notifyDataSetChanged();
	}
}
