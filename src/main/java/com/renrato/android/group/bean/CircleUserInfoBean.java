/*
 * Holds one circle member as listed: a site flag, a nested full profile, display fields, role,
 * join time and three counts. isEquest tests a search string against the display name. Apart from
 * that test, the members are plain getters and setters.
 */
package com.renrato.android.group.bean;

public class CircleUserInfoBean { 
	
	/**
	 * The long-press handler treats 1 as a separate case when it picks the options to show.
	 */
	private int atSite;
 
		
	/**
	 * The nested full profile stays null until set.
	 */
	private CircleMemberBean userInfo;

	public int getAtSite() {
		return atSite;
	}

	public void setAtSite(int atSite) {
		this.atSite = atSite;
	}

	public CircleMemberBean getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(CircleMemberBean userInfo) {
		this.userInfo = userInfo;
	}

	private String displayName;
	private String myLogo;
	private int userId;
	private String identityId;
	private String aboutMe;
	private String join_time;
	private String role;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMyLogo() {
		return myLogo;
	}

	public void setMyLogo(String myLogo) {
		this.myLogo = myLogo;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getIdentityId() {
		return identityId;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public String getJoin_time() {
		return join_time;
	}

	public void setJoin_time(String join_time) {
		this.join_time = join_time;
	}

	public int getFriend_count() {
		return friend_count;
	}

	public void setFriend_count(int friend_count) {
		this.friend_count = friend_count;
	}

	public int getCommon_followers_count() {
		return common_followers_count;
	}

	public void setCommon_followers_count(int common_followers_count) {
		this.common_followers_count = common_followers_count;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public void setFollowers_count(int followers_count) {
		this.followers_count = followers_count;
	}

	private int friend_count;
	private int common_followers_count;
	private int followers_count;

	/**
	 * This is a case-sensitive substring test: "an" matches "Joanna" but "An" does not, and an
	 * empty search matches every name. displayName must be set first.
	 */
	public boolean isEquest(String searchContent) {

		return displayName.contains(searchContent);
	}
}
