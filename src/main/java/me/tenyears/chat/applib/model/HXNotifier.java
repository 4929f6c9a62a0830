/*
 * Alerts the user to incoming chat messages, following the switches stored in HXSDKModel. onNewMsg
 * posts a bar notification only while the app is not in the foreground, then calls
 * viberateAndPlayTone, which throttles itself so a burst of messages alerts at most about once a
 * second. Every notification uses the same id, so a newer one replaces the older and reset removes
 * it. The public methods are synchronized, so lastToneTime and the cached ringtone are not updated
 * by two threads at once.
 */
package me.tenyears.chat.applib.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.easemob.chat.EMMessage;

import me.tenyears.chat.ChatBridge;
import me.tenyears.chat.ChatManager;
import me.tenyears.chat.domain.ChatUser;
import me.tenyears.chat.utils.CommonUtils;
import me.tenyears.common.utils.CommonUtil;

/**
 * Tells the user of new chat messages, as the settings in HXSDKModel allow: a notification in the
 * bar while the app is in the background, and a vibration and tone.
 */
public class HXNotifier {
	/** The id of the chat notification in the bar. */
	public static final int NOTIFY_ID = 341;
	/** Tones closer together than this are skipped. */
	private static final long MIN_TONE_INTERVAL = 1000;

	private final Context appContext;
	private final HXSDKModel model;
	/**
	 * The time of the last alert in milliseconds. It starts at zero, so the first message passes
	 * the interval check.
	 */
	private long lastToneTime;
	/**
	 * Fetched once on first use and then reused, so isPlaying can keep a second tone from
	 * overlapping the first.
	 */
	private Ringtone ringtone;

	public HXNotifier(Context appContext, HXSDKModel model) {
		this.appContext = appContext;
		this.model = model;
	}

	/** A new message: notifies in the bar if the app is in the background, then vibrates and plays the tone. */
	public synchronized void onNewMsg(EMMessage message) {
		// With notifications off, there is no bar entry, sound or vibration.
		if (!model.getSettingMsgNotification()) {
			return;
		}
		if (!CommonUtil.isAppRunningForeground(appContext)) {
			sendNotification(message);
		}
		viberateAndPlayTone(message);
	}

	public synchronized void viberateAndPlayTone(EMMessage message) {
		if (!model.getSettingMsgNotification()) {
			return;
		}
		long now = System.currentTimeMillis();
		// For messages at 10000 and 10600 ms, the second arrives 600 ms after the first, under
		// 1000, and makes no alert.
		if (now - lastToneTime < MIN_TONE_INTERVAL) {
			return;
		}
		lastToneTime = now;

		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// A silent ringer skips both vibration and tone. The time is already recorded, so the next
		// alert still waits out the interval.
		if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return;
		}
		if (model.getSettingMsgVibrate()) {
			Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// The pattern in ms is: wait 0, vibrate 180, pause 80, vibrate 120. Repeat index
				// -1 plays it once.
				vibrator.vibrate(new long[] { 0, 180, 80, 120 }, -1);
			}
		}
		if (model.getSettingMsgSound()) {
			if (ringtone == null) {
				ringtone = RingtoneManager.getRingtone(appContext,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if (ringtone != null && !ringtone.isPlaying()) {
				ringtone.play();
			}
		}
	}

	/** Removes the chat notification from the bar. */
	public synchronized void reset() {
		NotificationManager notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFY_ID);
		}
	}

	private void sendNotification(EMMessage message) {
		ChatBridge bridge = ChatManager.getInstance().getChatBridge();
		ApplicationInfo appInfo = appContext.getApplicationInfo();
		String appName = String.valueOf(appContext.getPackageManager().getApplicationLabel(appInfo));

		String sender = message.getFrom();
		// The sender's nickname from the bridge is shown when there is one; otherwise the raw chat
		// name is shown.
		ChatUser user = bridge != null ? bridge.getChatUser(appContext, sender) : null;
		if (user != null && user.getNickname() != null) {
			sender = user.getNickname();
		}

		// Without a bridge, the app's own launch intent is used. If there is no intent at all, the
		// notification has no tap action.
		Intent intent = bridge != null ? bridge.getLauncherIntent()
				: appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		// FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent and replaces
		// its extras with this intent's.
		PendingIntent pendingIntent = intent == null ? null
				: PendingIntent.getActivity(appContext, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
		builder.setSmallIcon(bridge != null ? bridge.getNotificationSmallIcon() : appInfo.icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setContentTitle(appName);
		builder.setContentText(sender + ": " + CommonUtils.getMessageDigest(message, appContext));
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}

		NotificationManager notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
}
