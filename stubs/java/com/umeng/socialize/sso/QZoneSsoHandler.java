// Stand-in for the Umeng social SDK (com.umeng.socialize.sso.QZoneSsoHandler), which no registry
// serves. The QQ client for QZone.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(activity, SHARE_MEDIA.QZONE, 5657);
	}
}
