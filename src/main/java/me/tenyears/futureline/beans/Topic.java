package me.tenyears.futureline.beans;

/**
 * A topic, or an entry that points elsewhere. targetType: 0 and 6 plain topics (shown as
 * #title#), 1 dream, 2 mood, 3 article, 4 plan, 5 user, 7 special, 8 URL; targetId and targetUrl
 * name the target. tag is the label shown beside the title. category is a local section label
 * (TopicChooserActivity).
 */
public class Topic extends RootObject {

	private static final long serialVersionUID = -3570391263950719244L;

	private String title;
	private String text;
	private String image;
	private String tag;
	private int targetType;
	private int targetId;
	private String targetUrl;
	private boolean official;
	private boolean involved;
	private String category;

	public Topic() {}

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
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public int getTargetType() {
		return targetType;
	}
	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
	public int getTargetId() {
		return targetId;
	}
	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public boolean isOfficial() {
		return official;
	}
	public void setOfficial(boolean official) {
		this.official = official;
	}
	public boolean isInvolved() {
		return involved;
	}
	public void setInvolved(boolean involved) {
		this.involved = involved;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * The ApiEntry key of the topic actions: "special" for a special (type 7), else "topic".
	 */
	public String getApiKey() {
		return getTargetType() == 7 ? "special" : "topic";
	}

	/**
	 * Moods can be published into plain topics (types 0 and 6), not into specials.
	 */
	public boolean allowPublish() {
		int type = getTargetType();
		return type == 0 || type == 6;
	}
}
