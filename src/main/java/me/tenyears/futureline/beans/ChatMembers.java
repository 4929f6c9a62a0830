/*
 * Carries two lists side by side, with plain accessors and no logic; being Serializable, it can
 * travel in an Intent or a Bundle.
 */
package me.tenyears.futureline.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The users and dream groups behind a set of chat ids.
 */
public class ChatMembers implements Serializable {

	private static final long serialVersionUID = -1161364432507934175L;

	/**
	 * Both lists start null, and nothing here replaces a null with an empty list.
	 */
	private List<User> userList;
	private List<DreamGroup> dreamGroupList;

	public List<User> getUserList() {
		return userList;
	}
	public void setUserList(List<User> userList) {
		this.userList = userList;
	}
	public List<DreamGroup> getDreamGroupList() {
		return dreamGroupList;
	}
	public void setDreamGroupList(List<DreamGroup> dreamGroupList) {
		this.dreamGroupList = dreamGroupList;
	}
}
