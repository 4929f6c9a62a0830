/*
 * Contract for items that carry a title and a body text, each read and written through paired
 * accessors.
 */
package me.tenyears.futureline.beans;

public interface Content {
	void setTitle(String title);
	String getTitle();
	String getText();
	void setText(String text);
}
