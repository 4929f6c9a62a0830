/*
 * Counters for dreams, moods, posts, plans, likes, followers, following, replies, shares and
 * members, with plain accessors. copyPropertiesFrom lets one Stats take its values from another.
 */
package me.tenyears.futureline.beans;

import me.tenyears.common.utils.CommonUtil;

public class Stats extends RootObject {
	
	private static final long serialVersionUID = -2256991952452348594L;
	
	private int nDreams;
	private int nMoods;
	private int nPosts;
	private int nPlans;
	private int nLikes;
	private int nFollowers;
	private int nFollowing;
	private int nReplies;
	private int nShares;
	private int nMembers;
	
	public int getNDreams() {
		return nDreams;
	}
	public void setNDreams(int nDreams) {
		this.nDreams = nDreams;
	}
	public int getNPosts() {
		return nPosts;
	}
	public void setNPosts(int nPosts) {
		this.nPosts = nPosts;
	}
	public int getNLikes() {
		return nLikes;
	}
	public void setNLikes(int nLikes) {
		this.nLikes = nLikes;
	}
	public int getNFollowing() {
		return nFollowing;
	}
	public void setNFollowing(int nFollowing) {
		this.nFollowing = nFollowing;
	}
	public int getNFollowers() {
		return nFollowers;
	}
	public void setNFollowers(int nFollowers) {
		// Zero and positive counts pass through unchanged. Any negative count is stored as -(1 <<
		// 30), so -1 becomes -1073741824.
		this.nFollowers = nFollowers < 0 ? -(1 << 30) : nFollowers;
	}
	public int getNMoods() {
		return nMoods;
	}
	public void setNMoods(int nMoods) {
		this.nMoods = nMoods;
	}
	public int getNPlans() {
		return nPlans;
	}
	public void setNPlans(int nPlans) {
		this.nPlans = nPlans;
	}
	public int getNReplies() {
		return nReplies;
	}
	public void setNReplies(int nReplies) {
		this.nReplies = nReplies;
	}
	public int getNShares() {
		return nShares;
	}
	public void setNShares(int nShares) {
		this.nShares = nShares;
	}
	public int getNMembers() {
		return nMembers;
	}
	public void setNMembers(int nMembers) {
		this.nMembers = nMembers;
	}
	/**
	 * Delegates to CommonUtil.copyProperties with dStats as the source, this as the target and
	 * Stats as the type.
	 */
	public void copyPropertiesFrom(Stats dStats) {
		CommonUtil.copyProperties(dStats, this, Stats.class);
	}

}
