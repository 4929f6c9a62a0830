// Stand-in for the Umeng online config SDK (com.umeng.onlineconfig.OnlineConfigAgent), which no
// registry serves. There is no online config: every parameter is empty.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

	private static final OnlineConfigAgent instance = new OnlineConfigAgent();

	public static OnlineConfigAgent getInstance() {
		return instance;
	}

	public void updateOnlineConfig(Context context) {
	}

	/**
	 * @return "" for every key, as the SDK answers for a parameter that is not configured
	 */
	public String getConfigParams(Context context, String key) {
		return "";
	}
}
