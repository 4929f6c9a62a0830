/*
 * Serializable follow state with two flags: isFollowing and isFollower. The JSONField names tie
 * the JSON keys to exactly isFollowing and isFollower, instead of names derived from the accessor
 * names.
 */
package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Relationship implements Serializable{
	
	private static final long serialVersionUID = -6491951917257141238L;
	private boolean isFollowing;
	private boolean isFollower;

	@JSONField(name = "isFollowing")
	public boolean isFollowing() {
		return isFollowing;
	}
	@JSONField(name = "isFollowing")
	public void setIsFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}
	@JSONField(name = "isFollower")
	public boolean isFollower() {
		return isFollower;
	}
	@JSONField(name = "isFollower")
	public void setIsFollower(boolean isFollower) {
		this.isFollower = isFollower;
	}
	/**
	 * True only when both flags are set.
	 */
	public boolean isBothFollow() {
		return isFollower && isFollowing;
	}
}
