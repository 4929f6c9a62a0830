/*
 * Keeps only the typed or pasted characters whose one-character string fully matches the given
 * regular expression.
 */
package me.tenyears.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * 输入过滤器：只保留与正则表达式匹配的字符，其余字符被丢弃。
 */
public class RegexFilter implements InputFilter {

	private final Pattern pattern;

	public RegexFilter(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		StringBuilder kept = new StringBuilder(end - start);
		boolean dropped = false;
		for (int i = start; i < end; ) {
			// Stepping by code point keeps a surrogate pair, such as an emoji, together as one
			// string for the test.
			int codePoint = Character.codePointAt(source, i);
			String ch = new String(Character.toChars(codePoint));
			// matches() needs the whole character to fit: with "[0-9]", the input "a1b2" becomes
			// "12".
			if (pattern.matcher(ch).matches()) {
				kept.append(ch);
			} else {
				dropped = true;
			}
			i += Character.charCount(codePoint);
		}
		// null keeps the input unchanged
		return dropped ? kept : null;
	}
}
