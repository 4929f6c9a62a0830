// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.EMChatOptions: the notification and
// speaker settings kept by EMChatManager (getChatOptions / setChatOptions). All are on at first.
package com.easemob.chat;

public class EMChatOptions {
	private boolean notificationEnable = true;
	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;
	private boolean useSpeaker = true;

	public boolean getNotificationEnable() {
		return notificationEnable;
	}

	public void setNotificationEnable(boolean enable) {
		this.notificationEnable = enable;
	}

	public boolean getNoticedBySound() {
		return noticeBySound;
	}

	public void setNoticeBySound(boolean bySound) {
		this.noticeBySound = bySound;
	}

	public boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}

	public void setNoticedByVibrate(boolean byVibrate) {
		this.noticedByVibrate = byVibrate;
	}

	public boolean getUseSpeaker() {
		return useSpeaker;
	}

	public void setUseSpeaker(boolean useSpeaker) {
		this.useSpeaker = useSpeaker;
	}
}
