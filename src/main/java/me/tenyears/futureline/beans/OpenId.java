package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * The third-party accounts bound to an account; wechat is the WeChat open id, empty when none.
 */
public class OpenId implements Serializable {

	private static final long serialVersionUID = -873517249003511845L;

	private String wechat;

	public String getWechat() {
		return wechat;
	}
	public void setWechat(String wechat) {
		this.wechat = wechat;
	}
}
