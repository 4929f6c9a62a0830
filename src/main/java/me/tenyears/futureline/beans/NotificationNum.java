/*
 * Holds four independent unread counters, set through plain accessors, and sums them in count.
 */
package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * Unread notification counts by kind.
 */
public class NotificationNum implements Serializable {

	private static final long serialVersionUID = 3394015387126503861L;

	private int like;
	private int reply;
	private int follow;
	private int system;

	public int getLike() {
		return like;
	}
	public void setLike(int like) {
		this.like = like;
	}
	public int getReply() {
		return reply;
	}
	public void setReply(int reply) {
		this.reply = reply;
	}
	public int getFollow() {
		return follow;
	}
	public void setFollow(int follow) {
		this.follow = follow;
	}
	public int getSystem() {
		return system;
	}
	public void setSystem(int system) {
		this.system = system;
	}

	/**
	 * All unread notifications together.
	 */
	public int count() {
		// Example: 2 likes, 1 reply, 0 follows and 3 system notifications give 6; the int sum
		// would overflow only past Integer.MAX_VALUE.
		return like + reply + follow + system;
	}
}
