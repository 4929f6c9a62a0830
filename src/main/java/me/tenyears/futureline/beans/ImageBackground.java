/*
 * Contract for items that carry one image string, read and set through paired accessors.
 */
package me.tenyears.futureline.beans;

public interface ImageBackground {
	void setImage(String image);
	String getImage();
}
