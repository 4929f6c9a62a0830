// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.EMConversation: the messages
// exchanged with one user or in one group, in time order, with their unread count.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	public enum EMConversationType {
		Chat, GroupChat, ChatRoom
	}

	private final String username;
	private EMConversationType type;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	public EMConversation(String username, EMConversationType type) {
		this.username = username;
		this.type = type;
	}

	/** The other user's name, or the group's id. */
	public String getUserName() {
		return username;
	}

	public EMConversationType getType() {
		return type;
	}

	void setType(EMConversationType type) {
		this.type = type;
	}

	public boolean isGroup() {
		return type == EMConversationType.GroupChat;
	}

	/**
	 * Adds the message in time order (after those of the same time). A message whose id is already
	 * here is not added again.
	 */
	public synchronized void addMessage(EMMessage message) {
		if (getMessage(message.getMsgId()) != null) {
			return;
		}
		int index = messages.size();
		while (index > 0 && messages.get(index - 1).getMsgTime() > message.getMsgTime()) {
			index--;
		}
		messages.add(index, message);
	}

	/** A copy of the messages, oldest first. */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	/** The newest message, or null when there is none. */
	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages) {
			if (message.isUnread()) {
				count++;
			}
		}
		return count;
	}

	public synchronized void markAllMessagesAsRead() {
		for (EMMessage message : messages) {
			message.setUnread(false);
		}
	}

	public synchronized void removeMessage(String msgId) {
		EMMessage message = getMessage(msgId);
		if (message != null) {
			messages.remove(message);
		}
	}

	public synchronized void clear() {
		messages.clear();
	}
}
