// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.EMMessage: one chat message, sent or
// received, with its body, sender, receiver (a user or a group), time, read state, send status and
// string attributes.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {
	public enum Type {
		TXT, IMAGE, VIDEO, CMD
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum ChatType {
		Chat, GroupChat, ChatRoom
	}

	public enum Status {
		CREATE, INPROGRESS, SUCCESS, FAIL
	}

	private static final AtomicLong SEQUENCE = new AtomicLong();

	/** Whether this device sent the message or received it. */
	public Direct direct;
	public Status status = Status.CREATE;

	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private MessageBody body;
	private String msgId;
	private String from;
	private String to;
	private long msgTime;
	private boolean unread;
	private final Map<String, String> attributes = new HashMap<String, String>();

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
		this.msgId = System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet();
		this.msgTime = System.currentTimeMillis();
	}

	/** A message to send; it starts read. */
	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	/** A message coming in from someone else; it starts unread. */
	public static EMMessage createReceiveMessage(Type type) {
		EMMessage message = new EMMessage(type, Direct.RECEIVE);
		message.unread = true;
		return message;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/** The receiving user, or the group for a group message. */
	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/** Another name for setTo, as group messages are addressed. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/** The attribute's value, or null when the message has none of that name. */
	public String getStringAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * The name of the conversation the message belongs to: the group for a group message, else the
	 * other party (the receiver of a sent message, the sender of a received one).
	 */
	public String getUserName() {
		if (chatType != ChatType.Chat || direct == Direct.SEND) {
			return to;
		}
		return from;
	}
}
