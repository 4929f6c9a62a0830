// Stand-in for the Umeng social SDK (com.umeng.socialize.sso.UMSsoHandler), which no registry
// serves. A platform's client: the stand-in plays the client itself, so it is always installed,
// and it never leaves the app to authorize, so an activity result brings it nothing to finish.
package com.umeng.socialize.sso;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	protected final Context context;
	private SHARE_MEDIA platform;
	private final int requestCode;

	protected UMSsoHandler(Context context, SHARE_MEDIA platform, int requestCode) {
		this.context = context;
		this.platform = platform;
		this.requestCode = requestCode;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	protected void setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public boolean isClientInstalled() {
		return true;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
