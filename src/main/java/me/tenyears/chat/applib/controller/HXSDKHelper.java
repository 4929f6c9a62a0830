package me.tenyears.chat.applib.controller;

import android.content.Context;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

import me.tenyears.chat.applib.model.HXNotifier;
import me.tenyears.chat.applib.model.HXSDKModel;

/**
 * Holds the chat settings (HXSDKModel), the notifier and the kept account, and applies the
 * settings to the chat client. The one instance is made by ChatManager.onCreate; getInstance is
 * null before.
 */
public class HXSDKHelper {
	private static HXSDKHelper me;

	protected Context appContext;
	private HXSDKModel model;
	private HXNotifier notifier;

	protected HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public synchronized void onInit(Context context) {
		appContext = context;
		model = createModel();
		notifier = createNotifier();
		initChatOptions();
		initListener();
	}

	protected HXSDKModel createModel() {
		return new HXSDKModel(appContext);
	}

	protected HXNotifier createNotifier() {
		return new HXNotifier(appContext, model);
	}

	/** Hook for subclasses to register their chat listeners. */
	protected void initListener() {
	}

	/** Copies the kept settings into the chat client's options. */
	protected void initChatOptions() {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setNotificationEnable(model.getSettingMsgNotification());
		options.setNoticeBySound(model.getSettingMsgSound());
		options.setNoticedByVibrate(model.getSettingMsgVibrate());
		options.setUseSpeaker(model.getSettingMsgSpeaker());
		EMChatManager.getInstance().setChatOptions(options);
	}

	public Context getAppContext() {
		return appContext;
	}

	public HXSDKModel getModel() {
		return model;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	/** The chat id kept from the last login, or null. */
	public String getHXId() {
		return model.getHXId();
	}

	public void setHXId(String hxId) {
		model.setHXId(hxId);
	}

	/** The chat password kept from the last login, or null after a logout. */
	public String getPassword() {
		return model.getPassword();
	}

	public void setPassword(String password) {
		model.setPassword(password);
	}

	/** Logs out of chat, forgets the password and clears the notifier. */
	public void logout(boolean unbindDeviceToken) {
		EMChatManager.getInstance().logout();
		setPassword(null);
		notifier.reset();
	}
}
