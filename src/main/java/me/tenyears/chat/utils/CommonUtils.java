/*
 * Builds the short text shown for a message in the conversation list and in notifications.
 */
package me.tenyears.chat.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import me.tenyears.chat.R;

public class CommonUtils {

	/** A one-line summary of the message: its text, or "[picture]"/"[video]" for those. */
	public static String getMessageDigest(EMMessage message, Context context) {
		// Types other than text, image and video give an empty string.
		String digest = "";
		switch (message.getType()) {
		case TXT:
			digest = ((TextMessageBody) message.getBody()).getMessage();
			break;
		case IMAGE:
			digest = context.getString(R.string.hx_picture);
			break;
		case VIDEO:
			digest = context.getString(R.string.hx_video);
			break;
		default:
			break;
		}
		return digest;
	}
}
