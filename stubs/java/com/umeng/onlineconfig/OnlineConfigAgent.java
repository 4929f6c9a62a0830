// Stand-in for the Umeng online config SDK (com.umeng.onlineconfig.OnlineConfigAgent), which no
// registry serves. Its values come from online_config.properties beside this class; every other
// parameter is empty.
package com.umeng.onlineconfig;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class OnlineConfigAgent {

	private static final OnlineConfigAgent instance = new OnlineConfigAgent();

	private final Properties params = new Properties();

	private OnlineConfigAgent() {
		try (InputStream in = OnlineConfigAgent.class.getResourceAsStream("online_config.properties")) {
			params.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static OnlineConfigAgent getInstance() {
		return instance;
	}

	public void updateOnlineConfig(Context context) {
	}

	/**
	 * @return the configured value, or "" as the SDK answers for a parameter that is not configured
	 */
	public String getConfigParams(Context context, String key) {
		return params.getProperty(key, "");
	}
}
