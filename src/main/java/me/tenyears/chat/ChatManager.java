package me.tenyears.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import me.tenyears.chat.applib.controller.HXSDKHelper;

/**
 * The chat library's entry: set up once with onCreate and a ChatBridge, then onLogin/onLogout
 * follow the app's account.
 */
public class ChatManager {
	private static final String TAG = "ChatManager";
	private static ChatManager instance;

	private Context appContext;
	private ChatBridge chatBridge;

	private ChatManager() {
	}

	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	/** Sets up the chat helper (HXSDKHelper.getInstance() is null before); later calls keep it. */
	public synchronized void onCreate(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (HXSDKHelper.getInstance() == null) {
			new ChatHXSDKHelper().onInit(appContext);
		}
	}

	public Context getAppContext() {
		return appContext;
	}

	public void setChatBridge(ChatBridge chatBridge) {
		this.chatBridge = chatBridge;
	}

	public ChatBridge getChatBridge() {
		return chatBridge;
	}

	/**
	 * Logs into chat with the account's chat id and password, and keeps both for the next start.
	 * The nickname (may be null) is what others see in pushed notifications. Nothing happens when
	 * this account is already logged in.
	 */
	public void onLogin(final String hxId, final String password, final String nickname) {
		final HXSDKHelper helper = HXSDKHelper.getInstance();
		final EMChatManager emChatManager = EMChatManager.getInstance();
		if (hxId == null || (hxId.equals(emChatManager.getCurrentUser()) && emChatManager.isConnected())) {
			return;
		}
		emChatManager.login(hxId, password, new EMCallBack() {
			@Override
			public void onSuccess() {
				if (helper != null) {
					helper.setHXId(hxId);
					helper.setPassword(password);
				}
				if (!TextUtils.isEmpty(nickname)) {
					emChatManager.updateCurrentUserNick(nickname);
				}
			}

			@Override
			public void onError(int code, String message) {
				Log.w(TAG, "chat login failed: " + code + " " + message);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * Logs out of chat and forgets the kept password, so the next start does not log in again.
	 * unbindDeviceToken: stop pushes to this device (there is no push here, so it changes nothing).
	 */
	public void onLogout(boolean unbindDeviceToken) {
		HXSDKHelper helper = HXSDKHelper.getInstance();
		if (helper != null) {
			helper.logout(unbindDeviceToken);
		} else {
			EMChatManager.getInstance().logout();
		}
	}

	/** The app's subclass of a library Activity if the bridge names one, else the class itself. */
	public Class<?> getActivityClass(Class<?> baseClass) {
		Class<?> extended = chatBridge != null ? chatBridge.getExtendedActivityClass(baseClass) : null;
		return extended != null ? extended : baseClass;
	}
}
