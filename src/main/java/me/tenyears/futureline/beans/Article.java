/*
 * Holds an article as a fastjson bean and provides the title, text, image, like and stats
 * accessors that Likeable and ImageContent require. The like flag and the like list travel with
 * the article, as do its stats and its parent dream.
 */
package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A long post under a dream. imagesCache keeps the pictures of a local draft with their
 * positions in the text.
 */
public class Article extends RootObject implements Likeable, ImageContent {

	private static final long serialVersionUID = 2381957027419316712L;

	private String title;
	private String text;
	private String image;
	private PictureProperties[] imagesCache;
	private Dream dream;
	private boolean isLiked;
	private Stats stats;
	private List<Like> likes;

	public Article() {}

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
	public PictureProperties[] getImagesCache() {
		return imagesCache;
	}
	public void setImagesCache(PictureProperties[] imagesCache) {
		this.imagesCache = imagesCache;
	}
	public Dream getDream() {
		return dream;
	}
	public void setDream(Dream dream) {
		this.dream = dream;
	}
	/**
	 * Both accessors name the key isLiked. By bean rules the getter isLiked() alone would map to
	 * liked while setIsLiked maps to isLiked, so without the annotations reading and writing JSON
	 * would use different keys.
	 */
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
}
