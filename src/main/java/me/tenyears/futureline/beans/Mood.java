package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * A mood (a short post under a dream), also the base of Plan. images holds the picture URLs
 * joined by commas, as they are sent to the server; image is the cover. imagesCache keeps the
 * local paths of a draft. deadline (a reminder time, in seconds) and status are the ones
 * TaskStatusEditDialog edits. topics are the topics the text mentions as #name#.
 */
public class Mood extends RootObject implements Likeable, ImageContent {

	private static final long serialVersionUID = -1725209783519263514L;

	private String title;
	private String text;
	private String image;
	private String images;
	private String[] imagesCache;
	private long deadline;
	private int status;
	private Dream dream;
	private List<Topic> topics;
	private boolean isLiked;
	private Stats stats;
	private List<Like> likes;
	private boolean needShowExpandButton;

	public Mood() {}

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
	public String getImages() {
		return images;
	}
	public void setImages(String images) {
		this.images = images;
	}
	public String[] getImagesCache() {
		return imagesCache;
	}
	public void setImagesCache(String[] imagesCache) {
		this.imagesCache = imagesCache;
	}
	public long getDeadline() {
		return deadline;
	}
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public Dream getDream() {
		return dream;
	}
	public void setDream(Dream dream) {
		this.dream = dream;
	}
	public List<Topic> getTopics() {
		return topics;
	}
	public void setTopics(List<Topic> topics) {
		this.topics = topics;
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
	@JSONField(serialize = false, deserialize = false)
	public boolean isNeedShowExpandButton() {
		return needShowExpandButton;
	}
	@JSONField(serialize = false, deserialize = false)
	public void setNeedShowExpandButton(boolean needShowExpandButton) {
		this.needShowExpandButton = needShowExpandButton;
	}

	/**
	 * The picture URLs of images, in order; empty when there are none.
	 */
	@JSONField(serialize = false)
	public String[] getImageUrls() {
		List<String> urls = new ArrayList<String>();
		if (images != null) {
			for (String url : images.split(",")) {
				url = url.trim();
				if (!url.isEmpty())
					urls.add(url);
			}
		}
		return urls.toArray(new String[urls.size()]);
	}

	@JSONField(serialize = false)
	public int getImageCount() {
		return getImageUrls().length;
	}

	public boolean hasTopic() {
		return topics != null && !topics.isEmpty();
	}

	/**
	 * The mentioned topic whose title is the given name, or null.
	 */
	public Topic getTopicByName(String name) {
		if (topics != null && name != null) {
			for (Topic topic : topics) {
				if (name.equals(topic.getTitle()))
					return topic;
			}
		}
		return null;
	}

	public boolean belongsToTopic(int topicId) {
		if (topics != null) {
			for (Topic topic : topics) {
				if (topic.getId() == topicId)
					return true;
			}
		}
		return false;
	}

	/**
	 * Takes the stats and the liked flag of a freshly loaded copy, as Feed.copyLikeAndStats does.
	 */
	public void copyLikeAndStats(RootObject detailData) {
		Feed.createFeed(this).copyLikeAndStats(detailData);
	}
}
