package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * An entry of a user list (likers, followers) that wraps the user.
 */
public class UserObject implements Serializable {

	private static final long serialVersionUID = 1830597452019478256L;

	private User user;

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}
