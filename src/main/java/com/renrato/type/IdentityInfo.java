/*
 * Models one user identity: profile text, logo, contact fields, follower and view counters, flags
 * and two timestamps, plus a nested user record holding contact info. It is Serializable and
 * carries the xUtils @Table annotation, so the same object can pass through Java serialization and
 * the xUtils database layer. Jackson fills it from JSON, with String date setters parsing server
 * timestamps and the isDefault key mapped explicitly. Equality and hashing depend only on
 * identityId.
 */
package com.renrato.type;

import android.text.TextUtils;

import com.renrato.android.util.DateUtil;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/*
	身份对象模型
*/
@Table(name="user_collect")
public class IdentityInfo implements Serializable{

	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after fields change;
	 * changing it makes them fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -9146753438736439579L;
	
	

	private int identityId;
	
	private int userId;
	
	private IdentityUserInfo userInfo;
	
	private int isNew;
	
	private int _id;
	
	/**
	 * 用户名称
	 */
	private String displayName = "";
	
	/**
	 * 个性化签名
	 */
	private String identityTitle = "";
	
	/**
	 * 个人简介
	 */
	private String aboutMe = "";
	
	private String myLogo;
	
	private String mobile;
	
	private String email;
	
	private String description;
	
	private String scenenBackGroup;
	
	private boolean isDefault;
	
	private String domain;
	
	private Date createTime;
	
	private Date updateTime;
	
	private int followingNum;
	
	private int followedNum;
	
	private int speakCount;
	
	private int viewCount;
	
	private int sub;
	
	private int verified;
	
	/**
	 * isCanClick starts true, so isCanClick() returns true until setCanClick(false) is called.
	 */
	private boolean isCanClick = true;
	
	
	public IdentityUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(IdentityUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScenenBackGroup() {
		return scenenBackGroup;
	}

	public void setScenenBackGroup(String scenenBackGroup) {
		this.scenenBackGroup = scenenBackGroup;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	
	/**
	 * Bean naming would turn setDefault into the property default, so the annotation binds the
	 * server's isDefault key instead.
	 */
	@JsonProperty("isDefault")
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getIdentityId() {
		return identityId;
	}

	public void setIdentityId(int identityId) {
		this.identityId = identityId;
	}

	public String getIdentityTitle() {
		return identityTitle;
	}

	public void setIdentityTitle(String identityTitle) {
		this.identityTitle = identityTitle;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * This annotated String overload is the one Jackson binds to createTime; the Date overload
	 * below stores a Date as given, including null, without this defaulting.
	 */
	@JsonProperty("createTime")
	public void setCreateTime(String createTime) {
		// TextUtils.isEmpty is true for both null and "", so a missing or blank createTime becomes
		// the current time instead of staying null.
		if(!TextUtils.isEmpty(createTime)) {
			this.createTime = DateUtil.getDateFromString(createTime);
        }
        else {
        	this.createTime = new Date();
        }
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@JsonProperty("updateTime")
	public void setUpdateTime(String updateTime) {
		// Same rule as createTime: null or empty text yields the current time, and anything else
		// is parsed by DateUtil.
		if(!TextUtils.isEmpty(updateTime)) {
			this.updateTime = DateUtil.getDateFromString(updateTime);
        }
        else {
        	this.updateTime = new Date();
        }
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public String getMyLogo() {
		return myLogo;
	}

	public void setMyLogo(String myLogo) {
		this.myLogo = myLogo;
	}

	public int getFollowingNum() {
		return followingNum;
	}

	public void setFollowingNum(int followingNum) {
		this.followingNum = followingNum;
	}

	public int getFollowedNum() {
		return followedNum;
	}

	public void setFollowedNum(int followedNum) {
		this.followedNum = followedNum;
	}

	public int getSpeakCount() {
		return speakCount;
	}

	public void setSpeakCount(int speakCount) {
		this.speakCount = speakCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getVerified() {
		return verified;
	}

	public void setVerified(int verified) {
		this.verified = verified;
	}

	public boolean isCanClick() {
		return isCanClick;
	}

	public void setCanClick(boolean isCanClick) {
		this.isCanClick = isCanClick;
	}
	
	public int getSub() {
		return sub;
	}

	public void setSub(int sub) {
		this.sub = sub;
	}
	
	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	@Override
	public int hashCode() {
		// Only identityId feeds the hash, matching equals; for example identityId 5 hashes to 185,
		// and large ids wrap around in int arithmetic, which stays consistent.
		return identityId * 37;
	}
	
	@Override
	public boolean equals(Object another) {
		boolean result = false;
		
		// Two identities are equal when their identityId matches, whatever their other fields;
		// changing identityId while an instance is a HashSet member or HashMap key leaves it in
		// the wrong bucket.
		if(another != null && another instanceof IdentityInfo) {
			IdentityInfo info = (IdentityInfo)another;
			if(info.getIdentityId() == (identityId)) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Inner class wrapping a UserContactInfo under the contact key; being non-static, each
	 * instance is tied to an enclosing IdentityInfo.
	 */
	public class IdentityUserInfo implements Serializable {

		private UserContactInfo contact;
		
		public UserContactInfo getContact() {
			return contact;
		}

		public void setContact(UserContactInfo contact) {
			this.contact = contact;
		}
		
	}
}
