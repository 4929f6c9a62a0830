package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * One like of an item, by a user.
 */
public class Like implements Serializable {

	private static final long serialVersionUID = -5290372315884213470L;

	private User user;

	public Like() {}

	public Like(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}
