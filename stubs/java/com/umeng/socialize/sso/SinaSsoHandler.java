// Stand-in for the Umeng social SDK (com.umeng.socialize.sso.SinaSsoHandler), which no registry
// serves. The Sina Weibo client.
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler(Context context) {
		super(context, SHARE_MEDIA.SINA, 5659);
	}
}
