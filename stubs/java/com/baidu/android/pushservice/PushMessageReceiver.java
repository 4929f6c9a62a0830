// Stand-in for Baidu push (com.baidu.android.pushservice.PushMessageReceiver), which no registry
// serves. There is no push service behind it; onReceive hands the broadcasts of the actions
// below, with the extras named here, to the app's callbacks, so a push can be delivered by
// sending such a broadcast. A notification that arrives is posted in the status bar, as the
// service does; tapping it sends the CLICK broadcast to the receiver.
package com.baidu.android.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	/** A pass-through message: extras "message", "custom_content". */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	/**
	 * A result of the push service: extra "method" "bind" (with "error_code", "app_id",
	 * "user_id", "channel_id", "request_id"), "unbind" ("error_code", "request_id") or
	 * "notification_arrived" ("title", "description", "custom_content").
	 */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** A tap on a push notification: extras "title", "description", "custom_content". */
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"));
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra("title"),
					intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra("method");
			int errorCode = intent.getIntExtra("error_code", 0);
			if ("bind".equals(method)) {
				onBind(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
						intent.getStringExtra("channel_id"), intent.getStringExtra("request_id"));
			} else if ("unbind".equals(method)) {
				onUnbind(context, errorCode, intent.getStringExtra("request_id"));
			} else if ("notification_arrived".equals(method)) {
				postNotification(context, intent);
				onNotificationArrived(context, intent.getStringExtra("title"),
						intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
			}
		}
	}

	private void postNotification(Context context, Intent arrived) {
		Intent click = new Intent(ACTION_NOTIFICATION_CLICK).setClass(context, getClass());
		click.putExtra("title", arrived.getStringExtra("title"));
		click.putExtra("description", arrived.getStringExtra("description"));
		click.putExtra("custom_content", arrived.getStringExtra("custom_content"));
		int id = (int) (System.currentTimeMillis() & 0xFFFFFFF);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(arrived.getStringExtra("title"))
				.setContentText(arrived.getStringExtra("description"))
				.setContentIntent(PendingIntent.getBroadcast(context, id, click,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description,
			String customContentString);
}
