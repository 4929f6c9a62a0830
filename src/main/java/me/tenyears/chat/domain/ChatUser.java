package me.tenyears.chat.domain;

import java.io.Serializable;

/**
 * A chat party as the app knows it: a user, or a group (then uid is the group's id and hxUsername
 * the chat group id).
 */
public class ChatUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private int uid;
	private String avatar;
	private String hxUsername;
	private String nickname;
	private boolean group;

	public ChatUser(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHxUsername() {
		return hxUsername;
	}

	public void setHxUsername(String hxUsername) {
		this.hxUsername = hxUsername;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}
}
