package me.tenyears.chat;

import android.app.Activity;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.chat.applib.controller.HXSDKHelper;

/**
 * The library's helper. It keeps the started screens that show chat (pushActivity/popActivity):
 * while none is started, a new message is notified here; while one is, that screen does it.
 * Command messages are handed to the bridge.
 */
public class ChatHXSDKHelper extends HXSDKHelper {
	private final List<Activity> activityList = new ArrayList<Activity>();

	private final EMEventListener eventListener = new EMEventListener() {
		@Override
		public void onEvent(EMNotifierEvent event) {
			EMMessage message = (EMMessage) event.getData();
			switch (event.getEvent()) {
			case EventNewMessage:
				if (!hasActivity()) {
					getNotifier().onNewMsg(message);
				}
				break;
			case EventNewCMDMessage:
				ChatBridge bridge = ChatManager.getInstance().getChatBridge();
				if (bridge != null) {
					bridge.onCmdMessageReceive(message);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void initListener() {
		EMChatManager.getInstance().registerEventListener(eventListener,
				new Event[] { Event.EventNewMessage, Event.EventNewCMDMessage });
	}

	public synchronized void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(0, activity);
		}
	}

	public synchronized void popActivity(Activity activity) {
		activityList.remove(activity);
	}

	private synchronized boolean hasActivity() {
		return !activityList.isEmpty();
	}
}
