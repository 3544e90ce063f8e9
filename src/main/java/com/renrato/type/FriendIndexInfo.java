/*
 * Records one friend link between the own identity and a friend identity, with the friend group it
 * belongs to and when the link was made.
 */
package com.renrato.type;

public class FriendIndexInfo {
	private int identity_id; // 自己的 identityId
	private int sub;
	private int fox_id;
	private int group_id; // 好友分组 ID
	/**
	 * The connection time stays the raw server string, with no date parsing or validation.
	 */
	private String connect_time; // 与自己连接的第一个时间
	private int friendIdentity_id; // 好友的 identityId
	public int getIdentity_id() {
		return identity_id;
	}
	public void setIdentity_id(int identity_id) {
		this.identity_id = identity_id;
	}
	public int getSub() {
		return sub;
	}
	public void setSub(int sub) {
		this.sub = sub;
	}
	public int getFox_id() {
		return fox_id;
	}
	public void setFox_id(int fox_id) {
		this.fox_id = fox_id;
	}
	public int getGroup_id() {
		return group_id;
	}
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}
	public String getConnect_time() {
		return connect_time;
	}
	public void setConnect_time(String connect_time) {
		this.connect_time = connect_time;
	}
	public int getFriendIdentity_id() {
		return friendIdentity_id;
	}
	public void setFriendIdentity_id(int friendIdentity_id) {
		this.friendIdentity_id = friendIdentity_id;
	}
	
}
