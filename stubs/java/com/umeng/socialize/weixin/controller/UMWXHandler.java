// Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.controller.UMWXHandler), which no
// registry serves. The WeChat client, for chats or, with setToCircle, for Moments.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(context, SHARE_MEDIA.WEIXIN, 10086);
	}

	public void setToCircle(boolean toCircle) {
		setPlatform(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
	}

	/**
	 * The stand-in compresses no picture, so it has no toast to show.
	 */
	public void showCompressToast(boolean show) {
	}
}
