/*
 * Reads and writes the chat switches and the saved login in a private SharedPreferences file. Each
 * getter reads from the preferences, so the next read sees a setter's change. The setters use
 * apply, which updates memory at once and writes to disk in the background.
 */
package me.tenyears.chat.applib.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat settings and the kept chat account, stored in shared preferences. Every setting is on
 * until turned off.
 */
public class HXSDKModel {
	private static final String PREFERENCE_NAME = "chat_settings";
	private static final String KEY_NOTIFICATION = "msg_notification";
	private static final String KEY_SOUND = "msg_sound";
	private static final String KEY_VIBRATE = "msg_vibrate";
	private static final String KEY_SPEAKER = "msg_speaker";
	private static final String KEY_HX_ID = "hx_id";
	private static final String KEY_PASSWORD = "hx_password";

	private final SharedPreferences preferences;

	public HXSDKModel(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public boolean getSettingMsgNotification() {
		// Missing keys default to true, so on a new install notifications, sound, vibration and
		// speaker are all on.
		return preferences.getBoolean(KEY_NOTIFICATION, true);
	}

	public void setSettingMsgNotification(boolean enabled) {
		preferences.edit().putBoolean(KEY_NOTIFICATION, enabled).apply();
	}

	public boolean getSettingMsgSound() {
		return preferences.getBoolean(KEY_SOUND, true);
	}

	public void setSettingMsgSound(boolean enabled) {
		preferences.edit().putBoolean(KEY_SOUND, enabled).apply();
	}

	public boolean getSettingMsgVibrate() {
		return preferences.getBoolean(KEY_VIBRATE, true);
	}

	public void setSettingMsgVibrate(boolean enabled) {
		preferences.edit().putBoolean(KEY_VIBRATE, enabled).apply();
	}

	/** true: voice plays through the speaker, false: through the handset. */
	public boolean getSettingMsgSpeaker() {
		return preferences.getBoolean(KEY_SPEAKER, true);
	}

	public void setSettingMsgSpeaker(boolean enabled) {
		preferences.edit().putBoolean(KEY_SPEAKER, enabled).apply();
	}

	public String getHXId() {
		// Returns null until an id is saved; storing null removes the key, so it reads as null
		// again.
		return preferences.getString(KEY_HX_ID, null);
	}

	public void setHXId(String hxId) {
		preferences.edit().putString(KEY_HX_ID, hxId).apply();
	}

	public String getPassword() {
		return preferences.getString(KEY_PASSWORD, null);
	}

	public void setPassword(String password) {
		// Passing null, as HXSDKHelper.logout does, removes the stored password.
		preferences.edit().putString(KEY_PASSWORD, password).apply();
	}
}
