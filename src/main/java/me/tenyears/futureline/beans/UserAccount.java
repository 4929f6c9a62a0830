/*
 * Account record on top of RootObject. It holds contact fields (email, mobile), long values for
 * creation and last login, an int login counter, an int vip value and an OpenId object. Each field
 * has a plain getter and setter.
 */
package me.tenyears.futureline.beans;

public class UserAccount extends RootObject {

	private static final long serialVersionUID = -5203022119759572941L;
	private String email;
	private String mobile;
	private long createAt;
	private long lastLogin;
	private int loginTimes;
	private int vip;
	private OpenId openid;

	// getters and setters
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public long getCreateAt() {
		return createAt;
	}

	public void setCreateAt(long createAt) {
		this.createAt = createAt;
	}

	public long getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public int getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(int loginTimes) {
		this.loginTimes = loginTimes;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public OpenId getOpenid() {
		return openid;
	}

	public void setOpenid(OpenId openid) {
		this.openid = openid;
	}

}
