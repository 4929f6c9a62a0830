package me.tenyears.futureline.beans;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A picture placed in an article draft: the local file, the placeholder tag that stands for it
 * in the text, and its position in the text without tags. The bitmap is only held in memory.
 */
public class PictureProperties implements Serializable {

	private static final long serialVersionUID = -3925367405296208735L;

	private String locaPath;
	private String tag;
	private int position;
	private transient Bitmap bitmap;

	public String getLocaPath() {
		return locaPath;
	}
	public void setLocaPath(String locaPath) {
		this.locaPath = locaPath;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void recycleBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}
}
