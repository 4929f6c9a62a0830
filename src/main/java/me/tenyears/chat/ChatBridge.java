package me.tenyears.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMMessage;

import java.util.List;

import me.tenyears.chat.adapter.MessageAdapter;
import me.tenyears.chat.domain.ChatUser;

/**
 * What the app hands the chat library: its screens, its users and what to do with notifications.
 * Set with ChatManager.setChatBridge.
 */
public interface ChatBridge {

	/** Opens the app at its start, e.g. from a chat notification. */
	Intent getLauncherIntent();

	/**
	 * An Activity that offers actions on a long-pressed message. It is started for result with the
	 * extras "position" (int, the message's row) and "type" (int, the EMMessage.Type ordinal), and
	 * finishes with ChatActivity.RESULT_CODE_COPY or RESULT_CODE_DELETE and an Intent holding the
	 * same "position", or RESULT_CANCELED.
	 */
	Class<?> getChatContextMenuClass();

	/** An Activity styled as an alert dialog. */
	Class<?> getAlertDialogClass();

	/** The app's subclass of ChatActivity, started by ChatActivity.startActivity. */
	Class<?> getChatActivityClass();

	/** The app's subclass of a library Activity, or null to use the library's own. */
	Class<?> getExtendedActivityClass(Class<?> baseClass);

	MessageAdapter createMessageAdapter(Context context, String userId, int chatType, ChatUser user,
			ChatUser toChatUser, List<ChatUser> groupUsers);

	/** The user with this chat name, the current user for null; null if unknown. */
	ChatUser getChatUser(Context context, String userName);

	int getNotificationSmallIcon();

	void onUserAvatarClicked(Activity context, int userId);

	/** A command message arrived; the app reads it. */
	void onCmdMessageReceive(EMMessage message);
}
