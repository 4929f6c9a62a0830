/*
 * Bean for one user as the server sends it: profile text, chat account fields, a Relationship, a
 * Stats and an optional dream list, all set and read through plain accessors. needFillProfile
 * reads five of these fields, each through the shared blank test isEmpty, to decide whether the
 * profile is complete. copyPropertiesFrom updates this instance in place from another User, so
 * code that holds this object sees the new values.
 */
package me.tenyears.futureline.beans;

import java.util.List;

import me.tenyears.common.utils.CommonUtil;

/**
 * A dreamer: profile, chat account, follow state towards the current user and counters.
 * gender: 1 male, 2 female. dreams is filled only by the lists that show a user with his dreams.
 */
public class User extends RootObject implements Statsable {

	private static final long serialVersionUID = -2710874123652364135L;

	private String username;
	private String avatar;
	private String image;
	private String motto;
	private String currentDesc;
	private String futureDesc;
	private int gender;
	private int age;
	private String city;
	private String hxId;
	private String hxPassword;
	private Relationship relationship;
	private Stats stats;
	private List<Dream> dreams;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getMotto() {
		return motto;
	}
	public void setMotto(String motto) {
		this.motto = motto;
	}
	public String getCurrentDesc() {
		return currentDesc;
	}
	public void setCurrentDesc(String currentDesc) {
		this.currentDesc = currentDesc;
	}
	public String getFutureDesc() {
		return futureDesc;
	}
	public void setFutureDesc(String futureDesc) {
		this.futureDesc = futureDesc;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getHxId() {
		return hxId;
	}
	public void setHxId(String hxId) {
		this.hxId = hxId;
	}
	public String getHxPassword() {
		return hxPassword;
	}
	public void setHxPassword(String hxPassword) {
		this.hxPassword = hxPassword;
	}
	public Relationship getRelationship() {
		return relationship;
	}
	public void setRelationship(Relationship relationship) {
		this.relationship = relationship;
	}
	/**
	 * Implements Statsable, so code that works on that interface can read and replace this user's
	 * counters.
	 */
	@Override
	public Stats getStats() {
		return stats;
	}
	@Override
	public void setStats(Stats stats) {
		this.stats = stats;
	}
	public List<Dream> getDreams() {
		return dreams;
	}
	public void setDreams(List<Dream> dreams) {
		this.dreams = dreams;
	}

	/**
	 * True while a field that PersonalInfoActivity requires is still empty: nickname, city, the
	 * two descriptions, or an age above zero.
	 */
	public boolean needFillProfile() {
		// A blank text counts as missing, and so does an age of zero. For example, a username of "
		// " trims to "" and makes the result true, even when every other field is filled.
		return isEmpty(username) || isEmpty(city) || isEmpty(currentDesc) || isEmpty(futureDesc)
				|| age <= 0;
	}

	/**
	 * Null and whitespace-only strings both count as empty, because the value is trimmed before
	 * the length test.
	 */
	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * The target is this object itself, with User.class as the type handed to CommonUtil, so other
	 * references to this instance keep seeing the copied values.
	 */
	public void copyPropertiesFrom(User user) {
		CommonUtil.copyProperties(user, this, User.class);
	}
}
