/*
 * Serializable bean holding one tag's title text, set and read through its accessors.
 */
package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * A (hot) search tag.
 */
public class Tag implements Serializable {

	/**
	 * Fixed so stored serialized tags keep deserializing after compatible class changes.
	 */
	private static final long serialVersionUID = 7717380694735412206L;

	private String title;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
