// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.EMChatManager: the chat client.
// There is no chat server: each account's conversations are kept in memory for as long as the
// process lives, a sent message goes straight into its conversation, and receiveMessage and
// disconnect let the caller (a test, or the stand-in's host) play the server's part, delivering an
// incoming message or dropping the connection (for example, because the account signed in
// elsewhere). What is stored changes before the call returns; listeners are told afterwards, in
// order, on the stand-in's own background thread, as the SDK tells them on its own thread.
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;
import com.easemob.chat.EMConversation.EMConversationType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();

	/** One account's conversations, and those removed from its list with their messages kept. */
	private static class AccountStore {
		final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
		final Map<String, EMConversation> hidden = new HashMap<String, EMConversation>();
	}

	private static class ListenerEntry {
		final EMEventListener listener;
		/** null: every event. */
		final List<Event> events;

		ListenerEntry(EMEventListener listener, Event[] events) {
			this.listener = listener;
			this.events = events == null ? null : Arrays.asList(events);
		}
	}

	private final Map<String, AccountStore> accounts = new HashMap<String, AccountStore>();
	/** Used while no one is logged in. */
	private AccountStore store = new AccountStore();
	private String currentUser;
	private String currentUserNick;
	private boolean connected;
	private EMChatOptions chatOptions = new EMChatOptions();
	private final List<ListenerEntry> eventListeners = new CopyOnWriteArrayList<ListenerEntry>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	/** The thread that tells the listeners. */
	private final ExecutorService listenerThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "EMChatManager listeners");
			thread.setDaemon(true);
			return thread;
		}
	});

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Logs the account in and switches to its conversations. Any non-empty name and password are
	 * accepted, as there is no server to check them. Calls back before returning.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			if (callback != null) {
				callback.onError(EMError.INVALID_PASSWORD_USERNAME, "user name or password is empty");
			}
			return;
		}
		synchronized (this) {
			AccountStore accountStore = accounts.get(username);
			if (accountStore == null) {
				accountStore = new AccountStore();
				accounts.put(username, accountStore);
			}
			store = accountStore;
			currentUser = username;
			connected = true;
		}
		if (callback != null) {
			callback.onSuccess();
		}
		listenerThread.execute(new Runnable() {
			@Override
			public void run() {
				for (EMConnectionListener listener : connectionListeners) {
					listener.onConnected();
				}
			}
		});
		notifyEvent(Event.EventConversationListChanged, null);
	}

	/** Logs out; until the next login, conversations are those of no account (empty at first). */
	public synchronized void logout() {
		currentUser = null;
		currentUserNick = null;
		connected = false;
		store = new AccountStore();
	}

	/** The logged-in account, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/** The nickname others see in push notifications from this account. */
	public synchronized void updateCurrentUserNick(String nick) {
		this.currentUserNick = nick;
	}

	public synchronized String getCurrentUserNick() {
		return currentUserNick;
	}

	/** The conversation with this user (made, empty, if there is none yet). */
	public EMConversation getConversation(String username) {
		return getConversationByType(username, EMConversationType.Chat);
	}

	/**
	 * The conversation of this name, made with this type if there is none yet. A conversation
	 * removed from the list with its messages kept comes back.
	 */
	public EMConversation getConversationByType(String username, EMConversationType type) {
		AccountStore accountStore = currentStore();
		synchronized (accountStore.conversations) {
			EMConversation conversation = accountStore.conversations.get(username);
			if (conversation == null) {
				conversation = accountStore.hidden.remove(username);
				if (conversation == null) {
					conversation = new EMConversation(username, type);
				}
				accountStore.conversations.put(username, conversation);
			}
			return conversation;
		}
	}

	/** The live table of conversations by user name or group id; lock it while iterating. */
	public Hashtable<String, EMConversation> getAllConversations() {
		return currentStore().conversations;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		Hashtable<String, EMConversation> conversations = getAllConversations();
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				count += conversation.getUnreadMsgCount();
			}
		}
		return count;
	}

	/**
	 * Removes the conversation from the list. With deleteMessages its messages are gone too;
	 * without, they are kept and the conversation comes back when asked for or written to again.
	 */
	public boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
		AccountStore accountStore = currentStore();
		EMConversation conversation;
		synchronized (accountStore.conversations) {
			conversation = accountStore.conversations.remove(username);
			if (conversation != null && !deleteMessages) {
				accountStore.hidden.put(username, conversation);
			} else {
				accountStore.hidden.remove(username);
			}
		}
		if (conversation != null) {
			notifyEvent(Event.EventConversationListChanged, null);
		}
		return conversation != null;
	}

	/**
	 * Stores a message written elsewhere (not sent, not delivered) in its conversation; unread
	 * says whether it counts as unread.
	 */
	public void importMessage(EMMessage message, boolean unread) {
		message.setUnread(unread);
		if (message.status == EMMessage.Status.CREATE) {
			message.status = EMMessage.Status.SUCCESS;
		}
		storeMessage(message);
		notifyEvent(Event.EventConversationListChanged, null);
	}

	/**
	 * Sends the message from the logged-in account to its receiver: it is stored in its
	 * conversation and succeeds at once; without a logged-in account it is stored as failed.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		String from = getCurrentUser();
		boolean online = isConnected();
		message.direct = EMMessage.Direct.SEND;
		message.setUnread(false);
		if (from != null) {
			message.setFrom(from);
		}
		message.status = online ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		storeMessage(message);
		if (callback != null) {
			if (online) {
				callback.onSuccess();
			} else {
				callback.onError(EMError.UNABLE_CONNECT_TO_SERVER, "not connected to the chat server");
			}
		}
	}

	/**
	 * Delivers an incoming message as the server would: a command (CMD) message is only announced
	 * (EventNewCMDMessage); any other is stored unread in its conversation and announced
	 * (EventNewMessage). A message without a receiver is for the logged-in account. Returns false,
	 * delivering nothing, when no account is connected.
	 */
	public boolean receiveMessage(EMMessage message) {
		String user = getCurrentUser();
		if (user == null || !isConnected()) {
			return false;
		}
		message.direct = EMMessage.Direct.RECEIVE;
		if (message.getTo() == null) {
			message.setTo(user);
		}
		message.status = EMMessage.Status.SUCCESS;
		if (message.getType() == EMMessage.Type.CMD) {
			notifyEvent(Event.EventNewCMDMessage, message);
		} else {
			message.setUnread(true);
			storeMessage(message);
			notifyEvent(Event.EventNewMessage, message);
		}
		return true;
	}

	/**
	 * Drops the connection as the server would, telling the connection listeners why, e.g.
	 * EMError.CONNECTION_CONFLICT when the account signed in on another device.
	 */
	public void disconnect(final int error) {
		synchronized (this) {
			connected = false;
		}
		listenerThread.execute(new Runnable() {
			@Override
			public void run() {
				for (EMConnectionListener listener : connectionListeners) {
					listener.onDisconnected(error);
				}
			}
		});
	}

	public void registerEventListener(EMEventListener listener) {
		registerEventListener(listener, null);
	}

	/** Registers for the given events only; registering again replaces the earlier choice. */
	public void registerEventListener(EMEventListener listener, Event[] events) {
		unregisterEventListener(listener);
		eventListeners.add(new ListenerEntry(listener, events));
	}

	public void unregisterEventListener(EMEventListener listener) {
		for (ListenerEntry entry : eventListeners) {
			if (entry.listener == listener) {
				eventListeners.remove(entry);
			}
		}
	}

	public void addConnectionListener(EMConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public synchronized EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public synchronized void setChatOptions(EMChatOptions options) {
		this.chatOptions = options;
	}

	private synchronized AccountStore currentStore() {
		return store;
	}

	private void storeMessage(EMMessage message) {
		EMConversationType type;
		switch (message.getChatType()) {
		case GroupChat:
			type = EMConversationType.GroupChat;
			break;
		case ChatRoom:
			type = EMConversationType.ChatRoom;
			break;
		default:
			type = EMConversationType.Chat;
			break;
		}
		EMConversation conversation = getConversationByType(message.getUserName(), type);
		// A conversation first asked for by name alone takes the type of its messages.
		conversation.setType(type);
		conversation.addMessage(message);
	}

	private void notifyEvent(final Event event, Object data) {
		final EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
		listenerThread.execute(new Runnable() {
			@Override
			public void run() {
				for (ListenerEntry entry : eventListeners) {
					if (entry.events == null || entry.events.contains(event)) {
						entry.listener.onEvent(notifierEvent);
					}
				}
			}
		});
	}
}
