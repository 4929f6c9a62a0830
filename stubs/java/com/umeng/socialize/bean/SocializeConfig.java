// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SocializeConfig), which no registry
// serves. One configuration shared by every service, holding the SSO handlers added with
// UMSsoHandler.addToSocialSDK so that getSsoHandler finds them by request code. The stand-in
// shows no platform chooser and no toasts, so setPlatforms and closeToast change nothing.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class SocializeConfig {

	private static final SocializeConfig config = new SocializeConfig();

	private final Map<SHARE_MEDIA, UMSsoHandler> ssoHandlers = new LinkedHashMap<SHARE_MEDIA, UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.put(handler.getPlatform(), handler);
	}

	/**
	 * The handler added for the given request code, or null.
	 */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : ssoHandlers.values()) {
			if (handler.getRequestCode() == requestCode)
				return handler;
		}
		return null;
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
	}

	public void closeToast() {
	}
}
