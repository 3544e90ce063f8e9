/*
 * Holds one circle as a serializable bean with counts, logo, share text, role and the creator's
 * identity id. The xUtils @Id annotation makes _id the local table key, kept apart from the
 * circle's own id. Equality and hashing look only at id, so collections treat two copies of one
 * circle as the same entry, even when their other fields differ.
 */
package com.renrato.android.group.bean;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class CircleEntity implements Serializable{
	
	/**
	 * Local database key in column "_id"; it plays no part in equals or hashCode.
	 */
	@Id(column = "_id")
	private int _id;
	
	/**
	 * The circle id that alone decides equality and hash code.
	 */
	private int id;
	
	private String logo;
	private int now_users;
	private int max_users;
	private int involved;
	private int comment_count;
	private String creatorIdentityId;// 增加圈主的identityId

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	private String identity_id;
	private String natural_name;
	
	private String memberInfoTag;
 
	private int recommend; 
	private int publicStatus; 
	
	 
	private String shareLogo;
	private String shareDesc;
	
	

	public String getShareDesc() {
		return shareDesc;
	}

	public void setShareDesc(String shareDesc) {
		this.shareDesc = shareDesc;
	}

	public String getShareLogo() {
		return shareLogo;
	}

	public void setShareLogo(String shareLogo) {
		this.shareLogo = shareLogo;
	}

	private String description;
	private String role;
	private int now_speaks;

	public int getNow_speaks() {
		return now_speaks;
	}

	public void setNow_speaks(int now_speaks) {
		this.now_speaks = now_speaks;
	}
	 

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getMax_users() {
		return max_users;
	}

	public void setMax_users(int max_users) {
		this.max_users = max_users;
	}

	public int getPublicStatus() {
		return publicStatus;
	}

	public void setPublicStatus(int publicStatus) {
		this.publicStatus = publicStatus;
	}

	public int getRecommend() {
		return recommend;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	private boolean isNewCircle;

	public boolean isNewCircle() {
		return isNewCircle;
	}

	public void setNewCircle(boolean isNewCircle) {
		this.isNewCircle = isNewCircle;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMemberInfoTag() {
		return memberInfoTag;
	}

	public void setMemberInfoTag(String memberInfoTag) {
		this.memberInfoTag = memberInfoTag;
	}
	
	public String getCreatorIdentityId() {
		return creatorIdentityId;
	}

	public void setCreatorIdentityId(String creatorIdentityId) {
		this.creatorIdentityId = creatorIdentityId;
	}

	public String getIdentity_id() {
		return identity_id;
	}

	public void setIdentity_id(String identity_id) {
		this.identity_id = identity_id;
	}

	public String getNatural_name() {
		return natural_name;
	}

	public void setNatural_name(String natural_name) {
		this.natural_name = natural_name;
	}

	public int getInvolved() {
		return involved;
	}

	public void setInvolved(int involved) {
		this.involved = involved;
	}

	public int getNow_users() {
		return now_users;
	}

	public void setNow_users(int now_users) {
		this.now_users = now_users;
	}

	public int getComment_count() {
		return comment_count;
	}

	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}

	@Override
	public boolean equals(Object o) {
		// Any CircleEntity, including a subclass instance, can compare equal when the ids match.
		if (o == null || !(o instanceof CircleEntity))
			return false;
		
		CircleEntity info = (CircleEntity)o; 
		
		// Example: objects with id 12 and _id 1 and 7, or different logos, are equal; ids 12 and
		// 13 are not.
		return info.getId() == this.id;
	}

	@Override
	public int hashCode() {
		// The hash is the id itself, which keeps it consistent with equals.
		return id;
	}
	
}
