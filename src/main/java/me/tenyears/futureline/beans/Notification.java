package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * A notification for the current user from another user. notificationType: 1 like, 2 reply,
 * 3 follow, 4 system. item is what it is about; dream is the dream it belongs to, when any.
 */
public class Notification extends RootObject {

	private static final long serialVersionUID = 5108934426119580227L;

	private int notificationType;
	private Item item;
	private User user;
	private Dream dream;
	private boolean isViewed;

	public Notification() {}

	public int getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}
	public Item getItem() {
		return item;
	}
	public void setItem(Item item) {
		this.item = item;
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
	@JSONField(name = "isViewed")
	public boolean isViewed() {
		return isViewed;
	}
	@JSONField(name = "isViewed")
	public void setIsViewed(boolean isViewed) {
		this.isViewed = isViewed;
	}

	/**
	 * A reply to one of the user's replies: the item is a reply (types 11 to 14), not a feed.
	 */
	@JSONField(serialize = false)
	public boolean isReplyForComment() {
		return item != null && item.getType() >= 11 && item.getType() <= 14;
	}

	/**
	 * What a notification is about. type: 1 dream, 2 mood, 3 article, 4 plan, 5 a followed
	 * dream, 11 to 14 replies, 20/21 dream group application and its answer (agreed), and other
	 * system types. title/text/image describe the item, replyText is the reply and toUser whom it
	 * answered; status and deadline (seconds) are the item's dream or plan state; url is a link of
	 * a system message.
	 */
	public static class Item implements Serializable {

		private static final long serialVersionUID = -2062397712453350958L;

		private int type;
		private int id;
		private String title;
		private String text;
		private String replyText;
		private String image;
		private String url;
		private User toUser;
		private boolean agreed;
		private int status;
		private long deadline;

		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getReplyText() {
			return replyText;
		}
		public void setReplyText(String replyText) {
			this.replyText = replyText;
		}
		public String getImage() {
			return image;
		}
		public void setImage(String image) {
			this.image = image;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public User getToUser() {
			return toUser;
		}
		public void setToUser(User toUser) {
			this.toUser = toUser;
		}
		public boolean isAgreed() {
			return agreed;
		}
		public void setAgreed(boolean agreed) {
			this.agreed = agreed;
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
	}
}
