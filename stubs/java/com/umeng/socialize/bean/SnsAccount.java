// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SnsAccount), which no registry
// serves. One third-party account: its platform key (SHARE_MEDIA.toString) and its nickname.
package com.umeng.socialize.bean;

import java.io.Serializable;

public class SnsAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String platform;
	private final String userName;

	public SnsAccount(String platform, String userName) {
		this.platform = platform;
		this.userName = userName;
	}

	public String getPlatform() {
		return platform;
	}

	public String getUserName() {
		return userName;
	}
}
