package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * A drawn avatar: text in a colour over a background colour or image. Colours are strings such
 * as "#ff8800".
 */
public class Avatar implements Serializable {

	private static final long serialVersionUID = 4904771923046591852L;

	private String text;
	private String color;
	private String bgColor;
	private String bgImage;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getBgColor() {
		return bgColor;
	}
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	public String getBgImage() {
		return bgImage;
	}
	public void setBgImage(String bgImage) {
		this.bgImage = bgImage;
	}
}
