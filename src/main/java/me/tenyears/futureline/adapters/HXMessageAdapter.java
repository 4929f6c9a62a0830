/*
 * Extends the chat message list so a message carrying a serialized feed or reply shows an extra
 * card under its normal content. resetExtendedView reads two string attributes from the message,
 * resolves the type name to a class through Feed.getFullClassName and parses the JSON into it. A
 * Reply fills the card directly; a RootObject is first turned into a Feed. The card is created
 * once per row and kept in the row's ViewHolder, so recycled rows reuse it and rows without a card
 * just hide it.
 */
package me.tenyears.futureline.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMMessage;

import java.util.List;

import me.tenyears.chat.adapter.MessageAdapter;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Reply;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.views.ChatExtendedView;

/**
 * 环信聊天适配
 */
public class HXMessageAdapter extends MessageAdapter {

	public HXMessageAdapter(Context context, String username, int chatType, ChatUser me,
			ChatUser friend, List<ChatUser> groupMembers) {
		super(context, username, chatType, me, friend, groupMembers);
	}
	
	@Override
	protected void resetExtendedView(View convertView, EMMessage message) {
		// show becomes true only after a card has been filled, and it decides between VISIBLE and
		// GONE at the end.
		boolean show = false;
		
		try {
	        String extendedJsonType = message.getStringAttribute("extendedJsonType");
			String extendedJson = message.getStringAttribute("extendedJson");
			// Both attributes must be present; otherwise show stays false and any card left on a
			// recycled row is hidden.
			if (extendedJsonType != null && extendedJson != null) {
				Class<?> clazz = Class.forName(Feed.getFullClassName(extendedJsonType));
				Object extendedObject = JSONObject.parseObject(extendedJson, clazz);
				
				if (extendedObject != null) {
					if (extendedObject instanceof Reply) {
						this.fillReplyView(convertView, message, (Reply)extendedObject);
						show = true;
					} else if (extendedObject instanceof RootObject) {
						// Feed.createFeed may return null, in which case no card is shown.
						Feed feed = Feed.createFeed((RootObject)extendedObject);
						if (feed != null) {
							this.fillFeedView(convertView, message, feed);
							show = true;
						}
					}
				}
		    }
		} catch (Throwable e) {
			// 解析失败时按普通消息处理
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Any error while reading the attributes, resolving the class, parsing or filling
			// falls back to plain display, hiding the row's card if it has one.
			View extendedView = holder.getExtendedView();
			if (show) {
				extendedView.setVisibility(View.VISIBLE);
			} else if (extendedView != null) {
				extendedView.setVisibility(View.GONE);
			}
			return;
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		View extendedView = holder.getExtendedView();
		if (show) {
			extendedView.setVisibility(View.VISIBLE);
		} else if (extendedView != null) {
			extendedView.setVisibility(View.GONE);
		}
	}
	
	private void fillFeedView(View convertView, EMMessage message, Feed feed) {
		ChatExtendedView extendedView = this.addExtendedViewIfNeeded(convertView, message);
		extendedView.fillFeed(feed, message);
	}
	
	private void fillReplyView(View convertView, EMMessage message, Reply reply) {
		ChatExtendedView extendedView = this.addExtendedViewIfNeeded(convertView, message);
		extendedView.fillReply(reply, message);
	}

	@SuppressLint("InflateParams")
	private ChatExtendedView addExtendedViewIfNeeded(View convertView, EMMessage message) {
		ChatExtendedView extendedView = null;
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// A row gets a card only the first time it needs one and only when its root is a
		// LinearLayout, where the card is appended as the last full-width child; later calls reuse
		// the holder's view.
		extendedView = (ChatExtendedView)holder.getExtendedView();
		
        if (extendedView == null && convertView instanceof LinearLayout) {
        	extendedView = new ChatExtendedView(convertView.getContext());
        	extendedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        	((LinearLayout)convertView).addView(extendedView);
			holder.setExtendedView(extendedView);
        }
		
        return extendedView;
	}
}
