/*
 * Binds a list of reply or like notifications to list rows. One layout serves the whole adapter,
 * chosen by notificationType: 2 means replies, anything else means likes. getView inflates a row
 * only when no recycled view is passed in, caches its child views in a ViewHolder stored as the
 * row's tag, shades the row by its viewed flag, then hands the notification to
 * ViewHolder.refreshUI. refreshUI reads the adapter's activity, its type and the two format
 * strings fixed in the constructor.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.TenYearsUtil;

public class ContactAdapter extends BaseAdapter {
	/**
	 * The pattern comes from a string resource; it is built once per adapter and reused for every
	 * row's date.
	 */
	private final DateFormat DATE_FORMAT;

	private final String REPLY_FORMAT;

	private Activity activity;
	private List<Notification> notificationList;
	private int notificationType;

	private class ViewHolder {
		private RoundImageView imgUserHeader, imgRight;
		private TextView txtUserName, txtDate, txtContent, txtReply, txtRight;

		private void refreshUI(Notification notification) {
			Notification.Item item = notification.getItem();
			final User user = notification.getUser();
			String content = null;
			String typeStr = null;
			// type 2: reply notifications, otherwise likes
			if (notificationType == 2) {
				// A reply to the user's comment gets a fixed sentence. Any other reply leaves
				// content null, so the shared formatting step below fills typeStr instead.
				if (notification.isReplyForComment()) {
					content = ResourceUtil.getString(activity,
							R.string.reply_your_comment);
				} else {
					typeStr = ResourceUtil.getString(activity,
							R.string.reply_your_format);
				}
				// Only reply rows fill txtReply, from the reply text, the reply format, the target
				// user and a null last argument.
				txtReply.setText(TenYearsUtil.formatReplyContent(activity,
						item.getReplyText(), REPLY_FORMAT, item.getToUser(),
						null));
			} else {
				typeStr = ResourceUtil.getString(activity,
						R.string.admire_your_format);
			}

			// Content is still null in every case except a reply to a comment; the format's first
			// argument then gets the name of the item's content type.
			if (content == null && typeStr != null) {
				content = MessageFormat.format(typeStr,
						TenYearsUtil.getContentTypeName(activity,
								item.getType()));
			}

			txtUserName.setText(user.getUsername());
			txtContent.setText(content);
			// The timestamp is in seconds, and multiplying by 1000L gives the milliseconds Date
			// expects, e.g. 90 becomes 90000, computed in long arithmetic.
			txtDate.setText(DATE_FORMAT.format(new Date(notification
					.getTimestamp() * 1000L)));
			txtRight.setText(item.getText());
			ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0);
			ResourceUtil.loadImage(imgRight, item.getImage(), 0, 0);

			// A new listener per bind captures this row's user, so a recycled row does not open
			// the previous user's page.
			View.OnClickListener goToUserHome = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalActivity.startActivity(activity, user.getId());
				}
			};
			imgUserHeader.setOnClickListener(goToUserHome);
			txtUserName.setOnClickListener(goToUserHome);
		}
	}

	public ContactAdapter(Activity activity,
			List<Notification> notificationList, int notificationType) {
		DATE_FORMAT = new SimpleDateFormat(ResourceUtil.getString(activity,
				R.string.short_date_format));
		// The resource string gets a trailing space before it is used in each reply line.
		REPLY_FORMAT = ResourceUtil.getString(activity,
				R.string.reply_format) + " ";
		this.activity = activity;
		this.notificationList = notificationList;
		this.notificationType = notificationType;
	}

	@Override
	public int getCount() {
		return notificationList.size();
	}

	@Override
	public Object getItem(int position) {
		return notificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater li = LayoutInflater.from(activity);
			// The layout depends only on notificationType, which is fixed per adapter, so any row
			// view recycled within this adapter has the matching layout.
			convertView = li
					.inflate(
							notificationType == 2 ? R.layout.contact_reply_item
									: R.layout.contact_like_item, parent, false);

			holder.imgUserHeader = (RoundImageView) convertView
					.findViewById(R.id.imgUserHeader);

			holder.txtUserName = (TextView) convertView
					.findViewById(R.id.txtUserName);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.txtContent);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			holder.txtReply = (TextView) convertView.findViewById(R.id.txtReply);
			holder.txtRight = (TextView) convertView
					.findViewById(R.id.txtRight);

			holder.imgRight = (RoundImageView) convertView
					.findViewById(R.id.imgRight);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Notification notification = (Notification) getItem(position);
		// The background is set on every bind because a recycled row would otherwise keep the
		// previous row's read or unread shade.
		convertView
				.setBackgroundResource(notification.isViewed() ? R.drawable.white_item_bg
						: R.drawable.unread_item_bg);

		holder.refreshUI(notification);
		return convertView;
	}
}
