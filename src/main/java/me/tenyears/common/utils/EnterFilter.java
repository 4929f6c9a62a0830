/*
 * Strips line feed and carriage return characters from text as it is typed or pasted into a field.
 */
package me.tenyears.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 输入过滤器：去掉换行（回车）字符。
 */
public class EnterFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		StringBuilder kept = new StringBuilder(end - start);
		boolean dropped = false;
		// For "ab\ncd" the loop keeps "abcd"; the replacement is plain text without the source's
		// spans.
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (c == '\n' || c == '\r') {
				dropped = true;
			} else {
				kept.append(c);
			}
		}
		// null keeps the input unchanged
		return dropped ? kept : null;
	}
}
