package me.tenyears.chat.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class SmileUtils {

	/**
	 * The text as a Spannable for a TextView. The chat input offers no smileys, so messages carry
	 * no smiley codes to turn into images and the text is kept as it is.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		return new SpannableString(text == null ? "" : text);
	}
}
