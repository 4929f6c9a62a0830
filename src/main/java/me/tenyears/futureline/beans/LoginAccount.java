package me.tenyears.futureline.beans;

import java.io.Serializable;

/**
 * The signed-in account: uid and token from the server, and what the login was made with
 * (username and password, or loginType and openId of a third-party login). first is true on the
 * account's first login.
 */
public class LoginAccount implements Serializable {

	private static final long serialVersionUID = -7416017286418315542L;

	private int uid;
	private String token;
	private String username;
	private String password;
	private String loginType;
	private String openId;
	private boolean first;

	public LoginAccount() {}

	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getLoginType() {
		return loginType;
	}
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
	public String getOpenId() {
		return openId;
	}
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	public boolean isFirst() {
		return first;
	}
	public void setFirst(boolean first) {
		this.first = first;
	}

	/**
	 * Dreamers to follow are recommended to a new account, on its first login.
	 */
	public boolean needShowRefereeCards() {
		return first;
	}
}
