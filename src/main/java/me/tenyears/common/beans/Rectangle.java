/*
 * A plain-bean form of Rect with a no-argument constructor and setters, so serializers can rebuild
 * it field by field.
 */
package me.tenyears.common.beans;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * 可序列化（fastjson、Serializable）的矩形区域，与android.graphics.Rect互相转换。
 */
public class Rectangle implements Serializable {

	private static final long serialVersionUID = 1L;

	private int left;
	private int top;
	private int right;
	private int bottom;

	/**
	 * Needed by serializers that create an empty object and then call the setters.
	 */
	public Rectangle() {
	}

	public Rectangle(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public static Rectangle fromRect(Rect rect) {
		// A null Rect gives null, not an empty rectangle.
		return rect == null ? null : new Rectangle(rect.left, rect.top, rect.right, rect.bottom);
	}

	public Rect toRect() {
		// Each call builds a new Rect, so changing the result does not change this object.
		return new Rect(left, top, right, bottom);
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}
}
