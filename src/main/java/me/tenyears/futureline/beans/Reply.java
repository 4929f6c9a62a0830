package me.tenyears.futureline.beans;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A reply under a feed, optionally to another user's reply (toUser). When a reply is sent into a
 * chat it carries the replied feed as JSON with the simple class name of the feed item
 * (feedDataType), so getFeedData can rebuild it on the other side.
 */
public class Reply extends RootObject implements Statsable {

	private static final long serialVersionUID = -4532766340219371683L;

	private String text;
	private User user;
	private User toUser;
	private boolean isPrivate;
	private boolean isLiked;
	private Stats stats;
	private String feedDataType;
	private String feedDataJson;

	public Reply() {}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public User getToUser() {
		return toUser;
	}
	public void setToUser(User toUser) {
		this.toUser = toUser;
	}
	@JSONField(name = "isPrivate")
	public boolean isPrivate() {
		return isPrivate;
	}
	@JSONField(name = "isPrivate")
	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	@JSONField(name = "isLiked")
	public boolean isLiked() {
		return isLiked;
	}
	@JSONField(name = "isLiked")
	public void setIsLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	@Override
	public Stats getStats() {
		return stats;
	}
	@Override
	public void setStats(Stats stats) {
		this.stats = stats;
	}
	public String getFeedDataType() {
		return feedDataType;
	}
	public void setFeedDataType(String feedDataType) {
		this.feedDataType = feedDataType;
	}
	public String getFeedDataJson() {
		return feedDataJson;
	}
	public void setFeedDataJson(String feedDataJson) {
		this.feedDataJson = feedDataJson;
	}

	/**
	 * @param simpleClassName the simple class name of the feed item, e.g. "Plan"
	 * @param json the feed item as JSON
	 */
	public void setFeedData(String simpleClassName, String json) {
		this.feedDataType = simpleClassName;
		this.feedDataJson = json;
	}

	/**
	 * The feed item stored by setFeedData, or null when there is none or its type is unknown.
	 */
	@JSONField(serialize = false)
	public RootObject getFeedData() {
		RootObject data = null;
		if (feedDataType != null && feedDataJson != null) {
			try {
				Class<?> clazz = Class.forName(Feed.getFullClassName(feedDataType));
				Object object = JSON.parseObject(feedDataJson, clazz);
				if (object instanceof RootObject)
					data = (RootObject) object;
			} catch (ClassNotFoundException e) {
				data = null;
			}
		}
		return data;
	}
}
