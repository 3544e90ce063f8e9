/*
 * Holds the full profile sections of a user: basic and contact info, lists of work, skill,
 * interest, learning and place entries, and Verify entries. It is mapped by Gson, which reads and
 * writes fields directly, so the @SerializedName keys on the fields decide the JSON names and the
 * accessors play no part in parsing.
 */
package com.renrato.type;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/*
	用户详细信息模型
*/
public class UserDetailInfo {
	
	/**
	 * The field is named userBasicInfo but travels under basicInfo, the same key
	 * IdentityDetailInfo binds through its Jackson setter.
	 */
	@SerializedName("basicInfo") 
	private UserBasicInfo userBasicInfo;
	
	@SerializedName("contact") 
	private UserContactInfo userContactInfo;
	
	@SerializedName("work") 
	private List<UserWorkInfo> userWorkInfos;
	
	@SerializedName("skill") 
	private List<UserSkillInfo> userSkillInfos;
	
	@SerializedName("interest") 
	private List<UserInterestInfo> userInterestInfos;
	
	@SerializedName("learning") 
	private List<UserLearningInfo> userLearningInfos;
	
	@SerializedName("place") 
	private List<UserPlaceInfo> userPlaceInfos;

	private List<Verify> verify;

	public UserBasicInfo getUserBasicInfo() {
		return userBasicInfo;
	}

	public void setUserBasicInfo(UserBasicInfo userBasicInfo) {
		this.userBasicInfo = userBasicInfo;
	}

	public UserContactInfo getUserContactInfo() {
		return userContactInfo;
	}

	public void setUserContactInfo(UserContactInfo userContactInfo) {
		this.userContactInfo = userContactInfo;
	}

	public List<UserWorkInfo> getUserWorkInfos() {
		return userWorkInfos;
	}

	public void setUserWorkInfos(List<UserWorkInfo> userWorkInfos) {
		this.userWorkInfos = userWorkInfos;
	}

	public List<UserSkillInfo> getUserSkillInfos() {
		return userSkillInfos;
	}

	public void setUserSkillInfos(List<UserSkillInfo> userSkillInfos) {
		this.userSkillInfos = userSkillInfos;
	}

	public List<UserInterestInfo> getUserInterestInfos() {
		return userInterestInfos;
	}

	public void setUserInterestInfos(List<UserInterestInfo> userInterestInfos) {
		this.userInterestInfos = userInterestInfos;
	}

	public List<UserLearningInfo> getUserLearningInfos() {
		return userLearningInfos;
	}

	public void setUserLearningInfos(List<UserLearningInfo> userLearningInfos) {
		this.userLearningInfos = userLearningInfos;
	}

	public List<UserPlaceInfo> getUserPlaceInfos() {
		return userPlaceInfos;
	}

	public void setUserPlaceInfos(List<UserPlaceInfo> userPlaceInfos) {
		this.userPlaceInfos = userPlaceInfos;
	}

	public List<Verify> getVerify() {
		return verify;
	}

	public void setVerify(List<Verify> verify) {
		this.verify = verify;
	}
	
}
