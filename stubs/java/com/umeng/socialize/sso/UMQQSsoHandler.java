// Stand-in for the Umeng social SDK (com.umeng.socialize.sso.UMQQSsoHandler), which no registry
// serves. The QQ client (friends and sign-in).
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(activity, SHARE_MEDIA.QQ, 5658);
	}
}
