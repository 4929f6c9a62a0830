/*
 * Holds a dream as a fastjson bean that also serves as a local draft, and implements Likeable and
 * ImageContent for shared like and image handling. Server fields and draft-only fields sit side by
 * side. isFinished derives completion from status, and isPrivate is a second read-only view of
 * privateDream that JSON output skips. The is-prefixed flags carry explicit JSON names so that
 * each getter and setter pair binds to the same key.
 */
package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import me.tenyears.common.beans.Rectangle;

/**
 * A dream (a long-term goal). status: 0 succeeded, 1 failed, 2 underway, 3 delayed (see
 * TenYearsConst.FutureResult); deadline and timestamp are in seconds. channel is the channel id
 * from the server; channelObject, localImage and coverCropRect only live in a local draft.
 */
public class Dream extends RootObject implements Likeable, ImageContent {

	private static final long serialVersionUID = 6024516412376390583L;

	private String title;
	private String text;
	private String image;
	private String localImage;
	private Rectangle coverCropRect;
	/**
	 * A new dream starts as underway (2), so a draft that never sets a status is not treated as
	 * finished.
	 */
	private int status = 2;
	private long deadline;
	private int channel;
	private Channel channelObject;
	private String[] tags;
	private boolean privateDream;
	private boolean isFollowing;
	private boolean isLiked;
	/**
	 * May be null; SimpleDreamAdapter then shows no owner name.
	 */
	private User user;
	private Stats stats;
	private List<Like> likes;
	private List<Mood> moods;

	public Dream() {}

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
	public String getLocalImage() {
		return localImage;
	}
	public void setLocalImage(String localImage) {
		this.localImage = localImage;
	}
	public Rectangle getCoverCropRect() {
		return coverCropRect;
	}
	public void setCoverCropRect(Rectangle coverCropRect) {
		this.coverCropRect = coverCropRect;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getDeadline() {
		return deadline;
	}
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public Channel getChannelObject() {
		return channelObject;
	}
	public void setChannelObject(Channel channelObject) {
		this.channelObject = channelObject;
	}
	public String[] getTags() {
		return tags;
	}
	public void setTags(String[] tags) {
		this.tags = tags;
	}
	public boolean isPrivateDream() {
		return privateDream;
	}
	public void setPrivateDream(boolean privateDream) {
		this.privateDream = privateDream;
	}
	/**
	 * The same flag as isPrivateDream.
	 */
	@JSONField(serialize = false)
	public boolean isPrivate() {
		return privateDream;
	}
	/**
	 * The explicit name keeps this getter and setIsFollowing on one key; by bean rules
	 * isFollowing() alone would map to following.
	 */
	@JSONField(name = "isFollowing")
	public boolean isFollowing() {
		return isFollowing;
	}
	@JSONField(name = "isFollowing")
	public void setIsFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}
	@JSONField(name = "isLiked")
	@Override
	public boolean isLiked() {
		return isLiked;
	}
	@JSONField(name = "isLiked")
	@Override
	public void setIsLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	@Override
	public Stats getStats() {
		return stats;
	}
	@Override
	public void setStats(Stats stats) {
		this.stats = stats;
	}
	@Override
	public List<Like> getLikes() {
		return likes;
	}
	@Override
	public void setLikes(List<Like> likes) {
		this.likes = likes;
	}
	public List<Mood> getMoods() {
		return moods;
	}
	public void setMoods(List<Mood> moods) {
		this.moods = moods;
	}

	/**
	 * Succeeded (0) or failed (1).
	 */
	public boolean isFinished() {
		// Example: status 0 or 1 gives true, while 2 (underway), 3 (delayed) and any other value
		// give false.
		return status == 0 || status == 1;
	}
}
