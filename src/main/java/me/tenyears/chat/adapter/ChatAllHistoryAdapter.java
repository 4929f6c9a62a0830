/*
 * Turns each ChatConversation into one row of the conversation list. getView recycles rows through
 * a ViewHolder kept in the row's tag and fills the name, avatar, unread badge, last-message digest
 * and relative time. loadAvatar is package-visible, so MessageAdapter shows avatars the same way.
 */
package me.tenyears.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.tenyears.chat.R;
import me.tenyears.chat.domain.ChatConversation;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.chat.utils.CommonUtils;
import me.tenyears.chat.utils.SmileUtils;

/**
 * The list of conversations: the friend (or group), the last message and its time, and the unread
 * count. It works on the list it is given, so remove changes that list too.
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<ChatConversation> {
	private final LayoutInflater inflater;

	public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<ChatConversation> objects) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows keep their old content, so every view below is set or hidden on each call,
		// whichever branch ran.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatConversation chatConversation = getItem(position);
		EMConversation conversation = chatConversation.getEmConversation();
		ChatUser friend = chatConversation.getFriend();

		String name = friend != null ? friend.getNickname() : null;
		// An empty or missing nickname falls back to the conversation's user name; for example,
		// the placeholder friend built by ChatConversation has no nickname, so its chat name is
		// shown.
		holder.name.setText(TextUtils.isEmpty(name) ? conversation.getUserName() : name);
		loadAvatar(holder.avatar, friend != null ? friend.getAvatar() : null);

		int unread = conversation.getUnreadMsgCount();
		// The badge is hidden at zero so that a recycled row does not keep another conversation's
		// count.
		if (unread > 0) {
			holder.unreadLabel.setText(String.valueOf(unread));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.GONE);
		}

		EMMessage lastMessage = conversation.getLastMessage();
		if (lastMessage != null) {
			holder.message.setText(SmileUtils.getSmiledText(getContext(),
					CommonUtils.getMessageDigest(lastMessage, getContext())), TextView.BufferType.SPANNABLE);
			// The time is given relative to now, counted in minutes at the finest.
			holder.time.setText(DateUtils.getRelativeTimeSpanString(lastMessage.getMsgTime(),
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
		} else {
			holder.message.setText("");
			holder.time.setText("");
		}
		return convertView;
	}

	static void loadAvatar(ImageView imageView, String url) {
		// With no URL, any pending Picasso load into this view is cancelled first, so a late
		// result meant for a recycled row cannot replace the placeholder.
		if (TextUtils.isEmpty(url)) {
			Picasso.with(imageView.getContext()).cancelRequest(imageView);
			imageView.setImageResource(R.drawable.common_placeholder_small);
		} else {
			// The same small placeholder is shown while loading and if the load fails.
			Picasso.with(imageView.getContext()).load(url).placeholder(R.drawable.common_placeholder_small)
					.error(R.drawable.common_placeholder_small).into(imageView);
		}
	}

	/**
	 * Holds the child views of one row, found once on inflation and kept in the row's tag.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView message;
		TextView time;
		TextView unreadLabel;
	}
}
