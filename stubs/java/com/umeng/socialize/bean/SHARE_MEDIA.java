// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SHARE_MEDIA), which no registry
// serves. The platforms the app shares to and signs in with; toString gives the platform key
// that accounts carry (SnsAccount.getPlatform).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("wxsession"),
	WEIXIN_CIRCLE("wxtimeline"),
	QQ("qq"),
	QZONE("qzone"),
	SINA("sina");

	private final String key;

	SHARE_MEDIA(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
