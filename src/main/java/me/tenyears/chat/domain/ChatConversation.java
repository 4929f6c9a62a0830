package me.tenyears.chat.domain;

import com.easemob.chat.EMConversation;

/**
 * A chat conversation with the two parties as the app knows them. Until the app sets the friend,
 * it is known only by its chat name (uid 0).
 */
public class ChatConversation {
	private final EMConversation emConversation;
	private final ChatUser me;
	private ChatUser friend;

	public ChatConversation(EMConversation emConversation, ChatUser me) {
		this.emConversation = emConversation;
		this.me = me;
		friend = new ChatUser(0);
		friend.setHxUsername(emConversation.getUserName());
		friend.setGroup(emConversation.isGroup());
	}

	public EMConversation getEmConversation() {
		return emConversation;
	}

	public boolean isGroup() {
		return emConversation.isGroup();
	}

	public ChatUser getMe() {
		return me;
	}

	public ChatUser getFriend() {
		return friend;
	}

	public void setFriend(ChatUser friend) {
		this.friend = friend;
	}
}
