/*
 * Holds a dream group as a fastjson bean and implements Statsable and ImageContent. Beyond its
 * accessors it has two behaviours. isCreatedByMe compares the creator's id with the signed-in user
 * through RuntimeInfo. afterJoined updates this local copy once a join succeeds: it clears the
 * applying flag and adds one member to stats.
 */
package me.tenyears.futureline.beans;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import me.tenyears.futureline.utils.RuntimeInfo;

/**
 * A group around a dream, with its own chat group (hxGroupId). user is the creator; permission
 * true means joining needs the creator's approval. joinDream is the current user's dream that
 * he joined with. createdTime is in seconds.
 */
public class DreamGroup extends RootObject implements Statsable, ImageContent {

	private static final long serialVersionUID = -8830231402870745219L;

	private String title;
	private String text;
	private String image;
	private String hxGroupId;
	private boolean permission;
	private long createdTime;
	private boolean isJoined;
	private boolean isApplying;
	private User user;
	private Dream dream;
	private Dream joinDream;
	private List<User> members;
	private Stats stats;

	public DreamGroup() {}

	@Override
	public String getTitle() {
		return title;
	}
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	@Override
	public String getText() {
		return text;
	}
	@Override
	public void setText(String text) {
		this.text = text;
	}
	@Override
	public String getImage() {
		return image;
	}
	@Override
	public void setImage(String image) {
		this.image = image;
	}
	public String getHxGroupId() {
		return hxGroupId;
	}
	public void setHxGroupId(String hxGroupId) {
		this.hxGroupId = hxGroupId;
	}
	public boolean getPermission() {
		return permission;
	}
	public void setPermission(boolean permission) {
		this.permission = permission;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	/**
	 * As with the other is-prefixed flags, the explicit name makes the getter and setIsJoined
	 * share the key isJoined, rather than the getter mapping to joined.
	 */
	@JSONField(name = "isJoined")
	public boolean isJoined() {
		return isJoined;
	}
	@JSONField(name = "isJoined")
	public void setIsJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}
	@JSONField(name = "isApplying")
	public boolean isApplying() {
		return isApplying;
	}
	@JSONField(name = "isApplying")
	public void setIsApplying(boolean isApplying) {
		this.isApplying = isApplying;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Dream getDream() {
		return dream;
	}
	public void setDream(Dream dream) {
		this.dream = dream;
	}
	public Dream getJoinDream() {
		return joinDream;
	}
	public void setJoinDream(Dream joinDream) {
		this.joinDream = joinDream;
	}
	public List<User> getMembers() {
		return members;
	}
	public void setMembers(List<User> members) {
		this.members = members;
	}
	@Override
	public Stats getStats() {
		return stats;
	}
	@Override
	public void setStats(Stats stats) {
		this.stats = stats;
	}

	public boolean isCreatedByMe(Context context) {
		// A group with no creator is never counted as the user's own; otherwise the result is
		// whatever RuntimeInfo.isSelf says for the creator's id.
		return user != null && RuntimeInfo.isSelf(context, user.getId());
	}

	/**
	 * After a join went through: no longer applying, and one member more.
	 */
	public void afterJoined() {
		// Only isApplying is cleared here; isJoined is left as it is, so a caller that needs it
		// set must call setIsJoined as well.
		isApplying = false;
		// With no stats the count is skipped. Example: 5 members becomes 6. Each call adds one, so
		// two calls for a single join count two.
		if (stats != null)
			stats.setNMembers(stats.getNMembers() + 1);
	}
}
