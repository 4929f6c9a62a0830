/*
 * Renders system-style notifications. Each row uses one of three message views picked by the
 * item's type code: an expiry notice with a clickable link (1, 100, 101), a dream group message
 * with the sender's avatar and name (20, 21), or plain system text for every other type. getView
 * inflates and caches the views in a ViewHolder and sets which message view is visible, then calls
 * refreshUI, which relies on that visibility to decide which container gets the read or unread
 * background. Clicking the link opens a dream page directly or, for a plan, first fetches the plan
 * through an ApiAction.
 */
package me.tenyears.futureline.adapters;

import android.app.Activity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.PartlyClickableTextView;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.FeedDetailActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.RuntimeInfo;

public class ContactMessageAdapter extends BaseAdapter {
	private final DateFormat DATE_FORMAT;

	private Activity activity;
	private List<Notification> notificationList;

	private class ViewHolder {
		/**
		 * normalMessageView goes with the system and expiry texts; dreamGroupMessageView holds the
		 * group message with its avatar, name and its own date.
		 */
		private View normalMessageView, dreamGroupMessageView;
		private PartlyClickableTextView txtOverdueInfo;
		private TextView txtSysMessage;
		private ImageView imgUserHeader;
		private TextView txtUserName, txtNormalDate, txtDreamGroupDate,
				txtDreamGroupMessage;

		private void refreshUI(Notification notification) {
			final User user = notification.getUser();
			final Notification.Item item = notification.getItem();
			String desc;
			// This is set first because the dream group branch copies this text into
			// txtDreamGroupDate. Seconds times 1000L gives milliseconds, e.g. 120 becomes 120000.
			txtNormalDate.setText(DATE_FORMAT.format(new Date(notification
					.getTimestamp() * 1000L)));
			int backgroundResid = notification.isViewed() ? R.drawable.white_item_bg
					: R.drawable.unread_item_bg;

			final int type = item.getType();
			// getView sets visibility before this call, so only the container on show is shaded; a
			// hidden one keeps whatever background it had.
			if (normalMessageView.getVisibility() == View.VISIBLE) {
				normalMessageView.setBackgroundResource(backgroundResid);
			}

			if (dreamGroupMessageView.getVisibility() == View.VISIBLE) {
				dreamGroupMessageView.setBackgroundResource(backgroundResid);
			}

			switch (type) {
			// expiry reminders; 101 refers to a plan, the others to a dream
			case 1:
			case 100:
			case 101:
				String format;
				if (type == 101) {
					format = ResourceUtil.getString(activity,
							R.string.plan_expired_format);
				} else {
					format = ResourceUtil.getString(activity,
							R.string.dream_expired_format);
				}
				// The item text is HTML-escaped so it shows literally inside the HTML format and
				// adds no markup of its own; e.g. a < in the text stays a visible <.
				desc = MessageFormat.format(format, TextUtils.htmlEncode(item.getText()));
				SpannableString spannableString = new SpannableString(
						Html.fromHtml(desc));
				// These are the spans made from the format's markup. The link is laid over the
				// range of spans[0], the first of them, so this relies on the format resource
				// producing at least one span.
				Object[] spans = spannableString.getSpans(0,
						spannableString.length(), Object.class);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// A plan needs a server request before its page can open; a dream page
						// opens from a Dream that carries only its id.
						if (type == 101) {
							toPlanDetail(item.getId());
						} else {
							Dream dream = new Dream();
							dream.setId(item.getId());
							dream.setIdOnly(true);
							DreamHomeActivity.startActivity(activity, dream,
									true);
						}
					}

					@Override
					public void updateDrawState(TextPaint textPaint) {
						// The link is darker blue only while the view is pressed on the span
						// itself; the underline is removed either way.
						boolean pressed = txtOverdueInfo.isPressed()
								&& txtOverdueInfo.isSpanPressed();
						textPaint.setColor(ResourceUtil.getColor(activity,
								pressed ? R.color.main_blue_dark
										: R.color.main_blue));
						textPaint.setUnderlineText(false);
					}
				};
				spannableString.setSpan(clickableSpan,
						spannableString.getSpanStart(spans[0]),
						spannableString.getSpanEnd(spans[0]),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtOverdueInfo.setText(spannableString);

				break;
			// dream group join request (20) and its answer (21)
			case 20:
			case 21:
				// Type 20 is a join request; for 21 the agreed flag picks the agreed or refused
				// wording.
				format = ResourceUtil.getString(activity, type == 20 ? R.string.dream_group_apply_format
						: (item.isAgreed() ? R.string.dream_group_agreed_format
								: R.string.dream_group_refused_format));

				// The first format argument is an empty string and the second is the escaped group
				// title.
				desc = MessageFormat.format(format, "", TextUtils.htmlEncode(item.getTitle()));
				txtUserName.setText(user.getUsername());
				txtDreamGroupMessage.setText(Html.fromHtml(desc));
				// This copies the date written at the start of refreshUI, so both layouts show the
				// same text.
				txtDreamGroupDate.setText(txtNormalDate.getText());
				ResourceUtil.loadImage(imgUserHeader, user.getAvatar(), 0, 0);
				View.OnClickListener goToUserHome = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PersonalActivity.startActivity(activity, user.getId());
					}
				};
				imgUserHeader.setOnClickListener(goToUserHome);
				txtUserName.setOnClickListener(goToUserHome);
				break;
			// dream group dismissed
			case 22:
				format = ResourceUtil.getString(activity,
						R.string.dream_group_dismissed_format);
				desc = MessageFormat.format(format, TextUtils.htmlEncode(item.getTitle()));
				txtSysMessage.setText(Html.fromHtml(desc));
				break;
			// system message
			case 102:
				// The system message text is parsed as HTML as it is, without escaping.
				txtSysMessage.setText(Html.fromHtml(item.getText()));
				break;
			}
		}

		/**
		 * Requests the plan with the action named planDetail in the feed detail XML, passing the
		 * user's token and the plan id as arguments. On success the response data is turned into a
		 * Feed and its detail page is opened.
		 */
		private void toPlanDetail(int planId) {
			ActionProperty prop = new ActionProperty(activity,
					R.xml.action_feed_detail, "planDetail");
			prop.fillArgumentValues(RuntimeInfo.getToken(activity),
					String.valueOf(planId));
			ApiAction<RootObject> action = new ApiAction<RootObject>(activity,
					prop, new ApiAction.OnSuccessListener<RootObject>() {
						@Override
						public void onSuccess(ApiAction<RootObject> action,
								ApiResponse<RootObject> response) {
							Feed feed = Feed.createFeed(response.getData());
							FeedDetailActivity
									.startActivity(activity, feed, false);
						}
					}, null);
			action.execute(new TypeReference<ApiResponse<Plan>>() {
			});
		}
	}

	public ContactMessageAdapter(Activity activity,
			List<Notification> notificationList) {
		DATE_FORMAT = new SimpleDateFormat(ResourceUtil.getString(activity,
				R.string.short_date_format));
		this.activity = activity;
		this.notificationList = notificationList;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater li = LayoutInflater.from(activity);
			convertView = li.inflate(R.layout.contact_message_item, parent,
					false);
			holder.normalMessageView = convertView
					.findViewById(R.id.normalMessageView);

			holder.dreamGroupMessageView = convertView
					.findViewById(R.id.dreamGroupMessageView);

			holder.imgUserHeader = (ImageView) convertView
					.findViewById(R.id.imgUserHeader);

			holder.txtUserName = (TextView) convertView
					.findViewById(R.id.txtUserName);

			holder.txtDreamGroupMessage = (TextView) convertView
					.findViewById(R.id.txtDreamGroupMessage);
			holder.txtNormalDate = (TextView) convertView
					.findViewById(R.id.txtNormalDate);
			holder.txtDreamGroupDate = (TextView) convertView
					.findViewById(R.id.txtDreamGroupDate);

			holder.txtSysMessage = (TextView) convertView
					.findViewById(R.id.txtSysMessage);
			holder.txtOverdueInfo = (PartlyClickableTextView) convertView
					.findViewById(R.id.txtOverdueInfo);

			// The span and plain backgrounds of the partly clickable view are set once, at
			// inflation, since they do not vary by row.
			holder.txtOverdueInfo.setSpanBackground(ResourceUtil.getDrawable(
					activity, R.drawable.white_white_bg));
			holder.txtOverdueInfo.setDefaultBackground(ResourceUtil
					.getDrawable(activity, R.color.transparent));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Notification notification = (Notification) getItem(position);
		// Exactly one of these three views becomes visible for each row. The default,
		// txtSysMessage, covers types 22, 102 and any type not listed below.
		final View[] messageViews = { holder.txtSysMessage,
				holder.dreamGroupMessageView, holder.txtOverdueInfo };

		View showingMsgView = holder.txtSysMessage;
		final int msgType = notification.getItem().getType();
		switch (msgType) {
		case 1:
		case 100:
		case 101:
			showingMsgView = holder.txtOverdueInfo;
			break;
		case 20:
		case 21:
			showingMsgView = holder.dreamGroupMessageView;
			break;
		}

		for (View v : messageViews) {
			v.setVisibility(showingMsgView == v ? View.VISIBLE : View.GONE);
		}

		// normalMessageView is shown together with the system or expiry text and hidden for dream
		// group rows.
		if (holder.txtSysMessage.getVisibility() == View.VISIBLE
				|| holder.txtOverdueInfo.getVisibility() == View.VISIBLE) {
			holder.normalMessageView.setVisibility(View.VISIBLE);
		} else {
			holder.normalMessageView.setVisibility(View.GONE);
		}

		// This must run after the visibility pass above, because refreshUI picks which container
		// to shade by its visibility.
		holder.refreshUI(notification);

		return convertView;
	}
}
