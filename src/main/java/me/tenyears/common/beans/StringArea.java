/*
 * Holds a substring's span and its text, with no setters; end is exclusive, so the length is end
 * minus start.
 */
package me.tenyears.common.beans;

/**
 * 字符串中的一段区域：起始位置（含）、结束位置（不含）及其内容。
 */
public class StringArea {

	private int start;
	private int end;
	private String content;

	public StringArea(int start, int end, String content) {
		this.start = start;
		this.end = end;
		this.content = content;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getContent() {
		return content;
	}
}
