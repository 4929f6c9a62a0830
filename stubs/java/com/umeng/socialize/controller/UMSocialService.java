// Stand-in for the Umeng social SDK (com.umeng.socialize.controller.UMSocialService), which no
// registry serves. No platform is behind it:
// - postShare keeps exactly what was handed over (platform, title, text, link, picture) as the
//   last posted share, readable with getLastPostedShare, and reports success (200);
// - doOauthVerify signs in with an account made from its input: the id on the platform is
//   derived from the app and the platform (the same each time, as a real account's is), the
//   access token is new each time, the nickname is made from the id; getUserInfo then lists the
//   accounts signed in through this service.
// Callbacks arrive on the main thread, after the call returns, as the SDK delivers them.
package com.umeng.socialize.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {

	/**
	 * What one postShare handed over.
	 */
	public static class PostedShare {
		public final SHARE_MEDIA platform;
		public final String title;
		public final String text;
		public final String targetUrl;
		public final Bitmap imageBitmap;
		public final String imageUrl;

		PostedShare(SHARE_MEDIA platform, String title, String text, String targetUrl,
				Bitmap imageBitmap, String imageUrl) {
			this.platform = platform;
			this.title = title;
			this.text = text;
			this.targetUrl = targetUrl;
			this.imageBitmap = imageBitmap;
			this.imageUrl = imageUrl;
		}
	}

	private static final int STATUS_OK = 200;
	private static PostedShare lastPostedShare;

	private final String descriptor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<SHARE_MEDIA, SnsAccount> accounts = new LinkedHashMap<SHARE_MEDIA, SnsAccount>();
	private UMediaObject shareMedia;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public static synchronized PostedShare getLastPostedShare() {
		return lastPostedShare;
	}

	private static synchronized void setLastPostedShare(PostedShare share) {
		lastPostedShare = share;
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void setShareMedia(UMediaObject shareMedia) {
		this.shareMedia = shareMedia;
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		String title = null;
		String text = null;
		String targetUrl = null;
		UMImage image = null;
		if (shareMedia instanceof BaseShareContent) {
			BaseShareContent content = (BaseShareContent) shareMedia;
			title = content.getTitle();
			text = content.getShareContent();
			targetUrl = content.getTargetUrl();
			image = content.getShareImage();
		} else if (shareMedia instanceof UMImage) {
			image = (UMImage) shareMedia;
		}
		setLastPostedShare(new PostedShare(platform, title, text, targetUrl,
				image == null ? null : image.getBitmap(), image == null ? null : image.getImageUrl()));
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
					listener.onComplete(platform, STATUS_OK, new SocializeEntity());
				}
			});
		}
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		String seed = context.getPackageName() + "/" + descriptor + "/" + platform;
		final String uid = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
		final String accessToken = UUID.randomUUID().toString().replace("-", "");
		synchronized (accounts) {
			accounts.put(platform, new SnsAccount(platform.toString(), platform + "_" + uid.substring(0, 6)));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				Bundle value = new Bundle();
				value.putString("uid", uid);
				value.putString("access_token", accessToken);
				listener.onComplete(value, platform);
			}
		});
	}

	public void getUserInfo(Context context, final SocializeListeners.FetchUserListener listener) {
		final SocializeUser user = new SocializeUser();
		synchronized (accounts) {
			user.mAccounts.addAll(accounts.values());
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(STATUS_OK, user);
			}
		});
	}
}
