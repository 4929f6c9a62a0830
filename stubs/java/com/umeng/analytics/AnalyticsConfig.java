// Stand-in for the Umeng analytics SDK (com.umeng.analytics.AnalyticsConfig), which no registry
// serves. Analytics does nothing here; the channel set by the app is kept so that it can be read
// back.
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {

	private static String channel;

	public static void enableEncrypt(boolean enable) {
	}

	public static void setChannel(String channel) {
		AnalyticsConfig.channel = channel;
	}

	public static String getChannel(Context context) {
		return channel;
	}
}
