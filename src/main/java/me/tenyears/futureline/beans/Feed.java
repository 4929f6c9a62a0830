/*
 * Wraps one of a dream, mood, plan or article and forwards shared queries to whichever is set.
 * getData picks the first non-null field in that order. Most methods check the picked object
 * against Content, Statsable, Likeable or ImageBackground before casting, and return null or false
 * when it doesn't match. Id and timestamp come from the wrapped object, and their setters do
 * nothing. Static helpers build a Feed from a bare object and turn simple class names into full
 * names.
 */
package me.tenyears.futureline.beans;

import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import me.tenyears.common.request.ApiResponse;
import me.tenyears.futureline.consts.TenYearsConst;

public class Feed extends RootObject {
	
	private static final long serialVersionUID = 3141165122999446365L;

	private Dream dream;
	private Mood mood;
	private Plan timeline;
	private Article article;
	
	/**
	 * Simple class name to fully qualified name, filled once by the static block and read only by
	 * getFullClassName.
	 */
	private static Map<String, String> classNameMap = new HashMap<String, String>();
	static {
		classNameMap.put(Dream.class.getSimpleName(), Dream.class.getName());
		classNameMap.put(Plan.class.getSimpleName(), Plan.class.getName());
		classNameMap.put(Mood.class.getSimpleName(), Mood.class.getName());
		classNameMap.put(Article.class.getSimpleName(), Article.class.getName());
		classNameMap.put(Reply.class.getSimpleName(), Reply.class.getName());
	}
	public Feed() {}
	public void setDream(Dream dream) {
		this.dream = dream;
	}
	public void setMood(Mood mood) {
		this.mood = mood;
	}
	public void setTimeline(Plan timeline) {
		this.timeline = timeline;
	}
	public void setArticle(Article article) {
		this.article = article;
	}
	@Override
	public int getId() {
		// If no object is wrapped, getData returns null and this call throws NullPointerException.
		RootObject data = getData();
		return data.getId();
	}
	/**
	 * Ignored, because the id is always read from the wrapped object.
	 */
	@Override
	public void setId(int id) {}
	/**
	 * Returns null when all four fields are null. If several are set, the earlier one in the array
	 * wins: dream, then mood, then timeline, then article.
	 */
	public RootObject getData() {
		RootObject data = null;
		RootObject[] feedDataList = {dream, mood, timeline, article};
		for (RootObject e: feedDataList) {
			if (e != null) {
				data = e;
				break;
			}
		}
		return data;
	}
	private String getDataClassName() {
		RootObject data = getData();
		return data == null ?
				null : 
				data.getClass().getSimpleName();
	}
	/**
	 * Feeds match only when both wrap something with equal ids and equal simple class names, so a
	 * Dream and a Mood that both have id 5 differ. A null anotherFeed throws.
	 */
	public boolean isSameFeed(Feed anotherFeed) {
		boolean isSame = false;
		RootObject data = this.getData();
		if (data != null && anotherFeed.getData() != null) {
			isSame = this.getId() == anotherFeed.getId() 
					&& this.getDataClassName().equals(anotherFeed.getDataClassName());
		}
		return isSame;
	}
	@Override
	public long getTimestamp() {
		// Throws NullPointerException when nothing is wrapped.
		return getData().getTimestamp();
	}
	/**
	 * Ignored; the timestamp comes from the wrapped object.
	 */
	@Override
	public void setTimestamp(long timestamp) {
	}
	public User getUser() {
		User user = null;
		Dream dream = getFeedDream();
		if (dream != null)
			user = dream.getUser();
		return user;
	}
	/**
	 * Uses its own dream if set. Otherwise it asks the first non-null of mood, timeline and
	 * article for its dream, and returns null if none is set.
	 */
	public Dream getFeedDream() {
		Dream dream = this.dream;
		if (dream == null) {
			if (mood != null) {
				dream = mood.getDream();
			} else if (timeline != null) { 
				dream = timeline.getDream();
			} else if (article != null) { 
				dream = article.getDream();
			}
		}
		return dream;
	}
	public int getFeedDreamId() {
		Dream dream = getFeedDream();
		// Returns 0 when no dream can be found.
		return dream == null ? 0 : dream.getId();
	}
	public Stats getStats() {
		Stats stats = null;
		RootObject data = getData();
		// Only Statsable objects give stats; any other type, or no wrapped object, gives null.
		if (data instanceof Statsable) {
			stats = ((Statsable) data).getStats();
		}
		return stats;
	}
	public String getTitle() {
		RootObject data = getData();
		String title = null;
		if (data instanceof Content)
			title = ((Content) data).getTitle();
		return title;
	}
	public String getContent() {
		String content = null;
		RootObject data = getData();
		if (data instanceof Content)
			content = ((Content) data).getText();
		return content;
	}
	
	public String getImage() {
		String image = null;
		RootObject data = getData();
		if (data instanceof ImageBackground)
			image = ((ImageBackground)data).getImage();
		return image;
	}
	
	/**
	 * Lower-cased simple class name, so a wrapped Plan gives "plan". Throws when nothing is
	 * wrapped.
	 */
	public String getApiKeyType() {
		String apiKeyName = getData().getClass().getSimpleName().toLowerCase();
		return apiKeyName;
	};
	/**
	 * @return the class type of ApiResponse<T>
	 */
	public TypeReference<?> getDetailResponseType() {
		// Null when nothing or an unlisted type is wrapped. Plan is tested before Mood because a
		// Plan is also a Mood; swapping them would give a Mood response type for plans.
		TypeReference<?> typeReference = null;
		RootObject data = getData();
		if (data instanceof Dream) {
			typeReference = new TypeReference<ApiResponse<Dream>>(){};
		} else if (data instanceof Plan) {
			typeReference = new TypeReference<ApiResponse<Plan>>(){};
		} else if (data instanceof Mood) {
			typeReference = new TypeReference<ApiResponse<Mood>>(){};
		} else if (data instanceof Article) {
			typeReference = new TypeReference<ApiResponse<Article>>(){};
		}
		return typeReference;
	}
	
	/**
	 * Adds deltaCount to the reply count and clamps it at zero, so a count of 0 with -1 stays 0.
	 * Does nothing when the object has no Stats or isn't Statsable.
	 */
	private void afterReplyCountChanged(int deltaCount) {
		RootObject data = getData();
		if (data instanceof Statsable) {
			Stats stats = ((Statsable) data).getStats();
			if (stats != null)
				stats.setNReplies(Math.max(0, stats.getNReplies() + deltaCount));
		}
	}
	
	public void afterReplied() {
		afterReplyCountChanged(1);
	}
	
	public void afterUnreplied() {
		afterReplyCountChanged(-1);
	}
	
	/**
	 * Both objects must be Likeable. If the wrapped object has no Stats, it takes the detail's
	 * Stats instance itself; otherwise the detail's counters are copied into the existing Stats.
	 * The liked flag is copied in both cases.
	 */
	public void copyLikeAndStats(RootObject detailData) {
		RootObject data = getData();
		if (data instanceof Likeable) {
			if (detailData instanceof Likeable) {
				Likeable listLikeable = (Likeable)data;
				Likeable detailLikeable = (Likeable)detailData;
				Stats stats = listLikeable.getStats();
				Stats dStats = detailLikeable.getStats();
				if (stats == null) {
					listLikeable.setStats(dStats);
				} else {
					stats.copyPropertiesFrom(dStats);
				}
				listLikeable.setIsLiked(detailLikeable.isLiked());
			}
		}
	}
	
	public void copyPlanDetail(Feed feed) {
		// Runs only when both feeds hold a timeline plan.
		if (isPlan() && feed.isPlan()) {
			Plan plan = (Plan)this.getData();
			plan.copyPlanDetail((Plan) feed.getData());
		}
	}
	
	/**
	 * Copies only the body text from data. The title is left as it is.
	 */
	public void copyContent(RootObject data) {
		RootObject content = getData();
		if (content instanceof Content) {
			if (data instanceof Content) {
				String text = ((Content) data).getText();
				((Content) content).setText(text);
			}
		}
	}
	
	public boolean canEdit() {
		RootObject data = getData();
		boolean editable = false;
		if (data instanceof Plan) {
			editable = ((Plan)data).canEdit();
		}
		return editable;
	}
	
	public boolean isPlan() {
		return timeline != null;
	}
	
	public boolean isArticle() {
		return article != null;
	}
	
	public boolean isDream() {
		return dream != null;
	}
	
	/**
	 * Share type code as a string: dream 0, article 2, plan 3, and 1 for anything else, such as a
	 * mood or an empty feed.
	 */
	public String getTypeForShare() {
		int type = 1;
		if (isDream()) {
			type = 0;
		} else if (isArticle()) {
			type = 2;
		} else if (isPlan()) {
			type = 3;
		}
		return String.valueOf(type);
	}
	
	/**
	 * True only for a plan or dream whose status maps to a result other than Underway. A status
	 * with no mapped result gives false.
	 */
	public boolean needShowFutureResult() {
		TenYearsConst.FutureResult result = null;
		RootObject data = getData();
		if (isPlan()) {
			result = TenYearsConst.FutureResult.getResultByStatus(((Plan) data).getStatus());
		} else if (data instanceof Dream) {
			result = TenYearsConst.FutureResult.getResultByStatus(((Dream) data).getStatus());
		}
		boolean needShowFutureResult = false;
		if (result != null && result != TenYearsConst.FutureResult.Underway) {
			needShowFutureResult = true;
		}
		return needShowFutureResult;
	}
	
	/**
	 * Only Mood instances can match, and this includes plans, since Plan extends Mood.
	 */
	public boolean belongsToTopic(int topicId) {
		boolean belongsToTopic = false;
		RootObject data = getData();
		if (data != null && data instanceof Mood) {
			belongsToTopic = ((Mood) data).belongsToTopic(topicId);
		}
		return belongsToTopic;
	}
	/**
	 * Returns null for other types or null. Plan is tested before Mood because a Plan is also a
	 * Mood.
	 */
	public static Feed createFeed(RootObject data) {
		Feed feed = null;
		if (data instanceof Dream) {
			feed = new Feed();
			feed.setDream((Dream) data);
		} else if (data instanceof Plan) {
			feed = new Feed();
			feed.setTimeline((Plan) data);
		} else if (data instanceof Mood) {
			feed = new Feed();
			feed.setMood((Mood) data);
		} else if (data instanceof Article) {
			feed = new Feed();
			feed.setArticle((Article) data);
		}
		return feed;
	}
	
	/**
	 * Unknown names are returned unchanged: "Reply" gives its full name, while "Foo" stays "Foo".
	 */
	public static String getFullClassName(String simpleClassName) {
		String fullClassName = classNameMap.get(simpleClassName);
		return fullClassName == null ? simpleClassName : fullClassName; 
	}

}
