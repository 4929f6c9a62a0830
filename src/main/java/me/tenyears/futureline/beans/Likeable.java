/*
 * Adds like state to items that have stats: a list of likes and a liked flag. The nested
 * LikeResult is a serializable value that holds a like count and a liked flag.
 */
package me.tenyears.futureline.beans;

import java.io.Serializable;
import java.util.List;

public interface Likeable extends Statsable {
	List<Like> getLikes();
	void setIsLiked(boolean isLiked); 
	boolean isLiked();
	void setLikes(List<Like> likes);
	public static class LikeResult implements Serializable {
		private static final long serialVersionUID = -6956644435040737068L;
		private int nLikes;
		private boolean isLiked;
		public int getNLikes() {
			return nLikes;
		}
		public void setNLikes(int nLikes) {
			this.nLikes = nLikes;
		}
		public boolean isLiked() {
			return isLiked;
		}
		public void setIsLiked(boolean isLiked) {
			this.isLiked = isLiked;
		}
	}
}
