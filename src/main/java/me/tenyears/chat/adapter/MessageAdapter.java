/*
 * Lists one conversation's messages from the chat client's EMConversation and builds one row per
 * message. The constructor picks group or single chat from chatType. refresh must be called after
 * the conversation changes, because messages holds the list read last. Sent and received rows use
 * two layouts kept apart by getItemViewType, so a recycled row always matches the message's
 * direction. getView fills the timestamp, avatar, nickname, failure mark and body, then passes the
 * row to resetExtendedView for subclasses.
 */
package me.tenyears.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.tenyears.chat.ChatBridge;
import me.tenyears.chat.ChatManager;
import me.tenyears.chat.R;
import me.tenyears.chat.activity.ChatActivity;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.chat.utils.SmileUtils;

/**
 * The messages of one conversation, oldest first. Each row is a LinearLayout whose tag is a
 * ViewHolder; a subclass may add a view to the row in resetExtendedView.
 */
public class MessageAdapter extends BaseAdapter {
	/**
	 * These values must stay within 0 to getViewTypeCount() minus 1, because the list view uses
	 * them as indexes into its pools of recycled rows.
	 */
	private static final int VIEW_TYPE_SENT = 0;
	private static final int VIEW_TYPE_RECEIVED = 1;
	/** Messages further apart than this get their time shown. */
	private static final long TIMESTAMP_INTERVAL = 5 * 60 * 1000;

	protected final Context context;
	protected final String username;
	protected final int chatType;
	protected final ChatUser me;
	protected final ChatUser friend;
	protected final List<ChatUser> groupMembers;
	private final LayoutInflater inflater;
	private final EMConversation conversation;
	/**
	 * Not final because refresh replaces it; the count and items always come from the list read
	 * last.
	 */
	private List<EMMessage> messages;

	public MessageAdapter(Context context, String username, int chatType, ChatUser me, ChatUser friend,
			List<ChatUser> groupMembers) {
		this.context = context;
		this.username = username;
		this.chatType = chatType;
		this.me = me;
		this.friend = friend;
		this.groupMembers = groupMembers;
		this.inflater = LayoutInflater.from(context);
		this.conversation = EMChatManager.getInstance().getConversationByType(username,
				chatType == ChatActivity.CHATTYPE_GROUP ? EMConversationType.GroupChat : EMConversationType.Chat);
		this.messages = conversation.getAllMessages();
	}

	public EMConversation getConversation() {
		return conversation;
	}

	/** Reads the conversation's messages again. */
	public void refresh() {
		messages = conversation.getAllMessages();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public EMMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Matches the layout chosen in getView, so a row inflated for a sent message is never
		// handed back for a received one.
		return getItem(position).direct == EMMessage.Direct.SEND ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EMMessage message = getItem(position);
		boolean sent = message.direct == EMMessage.Direct.SEND;
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(sent ? R.layout.row_sent_message : R.layout.row_received_message,
					parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		long time = message.getMsgTime();
		// A time header shows for the first message and whenever more than five minutes passed
		// since the previous one. For messages at 10:00, 10:03 and 10:09, headers appear on the
		// first and third only: 3 minutes is within the limit and 6 is over it.
		if (position == 0 || time - getItem(position - 1).getMsgTime() > TIMESTAMP_INTERVAL) {
			holder.timestamp.setText(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			holder.timestamp.setVisibility(View.VISIBLE);
		} else {
			holder.timestamp.setVisibility(View.GONE);
		}

		// Sent messages come from me. Received ones are matched to the friend or to a group member
		// by chat name, and the result is null when no member matches.
		final ChatUser sender = sent ? me : getSender(message.getFrom());
		ChatAllHistoryAdapter.loadAvatar(holder.avatar, sender != null ? sender.getAvatar() : null);
		// A new listener is set on each call so it captures this row's sender. A click does
		// nothing without a sender, a bridge from ChatManager, or an Activity context to start
		// from.
		holder.avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatBridge bridge = ChatManager.getInstance().getChatBridge();
				if (sender != null && bridge != null && context instanceof Activity) {
					bridge.onUserAvatarClicked((Activity) context, sender.getUid());
				}
			}
		});
		// The nickname and status views are null-checked because a row layout may lack them. Names
		// show only in group chats and fall back to the raw chat name.
		if (holder.nickname != null) {
			if (chatType == ChatActivity.CHATTYPE_GROUP) {
				String name = sender != null ? sender.getNickname() : null;
				holder.nickname.setText(TextUtils.isEmpty(name) ? message.getFrom() : name);
				holder.nickname.setVisibility(View.VISIBLE);
			} else {
				holder.nickname.setVisibility(View.GONE);
			}
		}
		if (holder.status != null) {
			holder.status.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
		}

		// All body views are hidden first and the message type then shows only its own; other
		// types leave the body empty.
		holder.text.setVisibility(View.GONE);
		holder.picture.setVisibility(View.GONE);
		holder.length.setVisibility(View.GONE);
		switch (message.getType()) {
		case TXT:
			holder.text.setText(SmileUtils.getSmiledText(context, ((TextMessageBody) message.getBody()).getMessage()),
					TextView.BufferType.SPANNABLE);
			holder.text.setVisibility(View.VISIBLE);
			break;
		case IMAGE:
			showPicture(holder.picture, ((ImageMessageBody) message.getBody()).getLocalUrl());
			break;
		case VIDEO:
			VideoMessageBody videoBody = (VideoMessageBody) message.getBody();
			showPicture(holder.picture, videoBody.getLocalThumb());
			int seconds = videoBody.getLength();
			// The length in seconds becomes minutes and zero-padded seconds; for example, 75 gives
			// a play mark followed by 1:15.
			holder.length.setText(String.format(Locale.US, "\u25B6 %d:%02d", seconds / 60, seconds % 60));
			holder.length.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		// Called for every row so that a recycled row's extended view is reset for its new
		// message.
		resetExtendedView(convertView, message);
		return convertView;
	}

	/** Shows or hides the row's extended view for this message; here, there is none to show. */
	protected void resetExtendedView(View convertView, EMMessage message) {
		View extendedView = ((ViewHolder) convertView.getTag()).getExtendedView();
		if (extendedView != null) {
			extendedView.setVisibility(View.GONE);
		}
	}

	private void showPicture(ImageView imageView, String path) {
		// 160 dp in pixels, for example 320 at density 2.0. The picture is fitted inside that
		// square but never enlarged.
		int size = (int) (160 * context.getResources().getDisplayMetrics().density);
		imageView.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(path)) {
			Picasso.with(context).cancelRequest(imageView);
			imageView.setImageResource(R.drawable.common_placeholder_small);
		} else {
			Picasso.with(context).load(new File(path)).resize(size, size).centerInside().onlyScaleDown()
					.placeholder(R.drawable.common_placeholder_small).into(imageView);
		}
	}

	/** The sender of a received message: the friend, or in a group the member of that name. */
	private ChatUser getSender(String hxUsername) {
		// Outside a group, every received message is taken as the friend's, whatever its sender
		// name.
		if (chatType != ChatActivity.CHATTYPE_GROUP) {
			return friend;
		}
		if (groupMembers != null) {
			for (ChatUser member : groupMembers) {
				// A member matches only by an equal chat user name; null members and a null name
				// never match.
				if (member != null && hxUsername != null && hxUsername.equals(member.getHxUsername())) {
					return member;
				}
			}
		}
		return null;
	}

	/**
	 * Kept in each row's tag. It is public so a subclass can set and read the extended view.
	 */
	public static class ViewHolder {
		TextView timestamp;
		ImageView avatar;
		TextView nickname;
		TextView status;
		TextView text;
		ImageView picture;
		TextView length;
		private View extendedView;

		ViewHolder(View row) {
			timestamp = (TextView) row.findViewById(R.id.timestamp);
			avatar = (ImageView) row.findViewById(R.id.iv_userhead);
			nickname = (TextView) row.findViewById(R.id.tv_userid);
			status = (TextView) row.findViewById(R.id.msg_status);
			text = (TextView) row.findViewById(R.id.tv_chatcontent);
			picture = (ImageView) row.findViewById(R.id.iv_sendPicture);
			length = (TextView) row.findViewById(R.id.chatting_length_iv);
		}

		/** A view the app added to the row (null until it adds one). */
		public View getExtendedView() {
			return extendedView;
		}

		public void setExtendedView(View extendedView) {
			this.extendedView = extendedView;
		}
	}
}
