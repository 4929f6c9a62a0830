package me.tenyears.futureline.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.ContactDetailActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;

/**
 * Push消息处理receiver
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {

	private static final String TAG = BaiduPushMessageReceiver.class
			.getSimpleName();

	/**
	 * 绑定请求的结果回调。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {

		String responseString = "onBind, errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		// 保存
		RuntimeInfo.updatePushId(context, channelId);

		// The push id was saved above whatever the error code. Only a successful bind (0) also
		// updates the push params.
		if (errorCode == 0) {
			Log.d(TAG, "Push ID=" + channelId);
			// 绑定成功
			TenYearsUtil.updatePushParams(context, channelId);
		}
	}

	/**
	 * 接收透传消息的函数
	 * 
	 * @param context
	 *            应用上下文
	 * @param message
	 *            透传消息
	 * @param customContentString
	 *            自定义内容json对象
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "onMessage, message=\"" + message
				+ "\" customContent=" + customContentString;
		Log.d(TAG, messageString);
		// Pass-through messages have no title. The message text is used as the description, and it
		// counts as one more notification.
		notification(context, null, message, customContentString);
	}

	/**
	 * 接收通知点击的函数
	 * 
	 * @param context
	 *            应用上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "onNotificationClicked, title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContentString;
		Log.d(TAG, notifyString);

		// When the app is running, the count is lowered by one and the matching screen opens.
		// Otherwise the launcher is started with notification_type "system_message", the custom
		// content is ignored and the count is left as is.
		if (CommonUtil.isAppRunning(context)) {
			RuntimeInfo.updateNotificationCount(context, -1);
			toActivity(context, title, description, customContentString);
		} else {
			Intent intent = TenYearsUtil.getLauncherIntent();
			intent.putExtra("notification_type",
					"system_message");
			context.startActivity(intent);
		}
	}

	/**
	 * 接收通知到达的函数
	 * 
	 * @param context
	 *            应用上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
		String notifyString = "onNotificationArrived, title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContentString;
		Log.d(TAG, notifyString);
		notification(context, title, description, customContentString);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags, errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags, errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags, errorCode=" + errorCode + " tags="
				+ tags;
		Log.d(TAG, responseString);
	}

	/**
	 * 解绑定的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind, errorCode=" + errorCode
				+ " requestId = " + requestId;
		Log.d(TAG, responseString);

	}

	/**
	 * Adds one to the notification count before anything else. The count therefore rises even when
	 * the custom content is empty or fails to parse.
	 */
	private void notification(Context context, String title, String message,
			String customContentString) {
		try {
			RuntimeInfo.updateNotificationCount(context, 1);
			// The broadcast is sent only for non-empty custom content. A parse error is caught
			// below and logged, and no broadcast is sent.
			if (customContentString != null && !customContentString.isEmpty()) {
				Notification notification = JSON.parseObject(
						customContentString, Notification.class);
				Intent broadcastData = new Intent(
						TenYearsConst.BroadcastAction.NotificationReceived.name());
				broadcastData.putExtra("notification",
						notification);
				// Here the source is the receiver's context class, not an activity.
				broadcastData.putExtra("broadcast_source",
						context.getClass().getName());
				context.sendBroadcast(broadcastData);
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Opens ContactDetailActivity for the pushed item. Types 1 to 4 choose the title. Any other
	 * type still opens the screen, but with an empty title.
	 */
	private void toActivity(Context context, String title, String description,
			String customContentString) {
		try {
			if (customContentString != null && !customContentString.isEmpty()) {
				Notification notification = JSON.parseObject(
						customContentString, Notification.class);
				// parseObject can yield null, for example for the JSON text "null", so both levels
				// are checked.
				if (notification != null) {
					Notification.Item item = notification.getItem();
					if (item != null) {
						int type = notification.getNotificationType();
						String activityTitle = "";
						switch (type) {
						case 1:
							activityTitle = ResourceUtil.getString(context,
									R.string.admire);
							break;
						case 2:
							activityTitle = ResourceUtil.getString(context,
									R.string.reply);
							break;
						case 3:
							activityTitle = ResourceUtil.getString(context,
									R.string.follow);
							break;
						case 4:
							activityTitle = ResourceUtil.getString(context,
									R.string.system_message);
							break;
						}
						// Any open ContactDetailActivity is finished first, so the newly started
						// one carries this notification's title and type.
						ActivityMap.getInstance().finishActivity(
								ContactDetailActivity.class.getName());
						Intent intent = new Intent(context, ContactDetailActivity.class);
						intent.putExtra("title", activityTitle);
						intent.putExtra("type", type);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
