/*
 * Gathers the full profile of one identity: its base IdentityInfo, basic and contact info, and
 * lists of work, skill, interest, learning and place entries. Jackson fills it through annotated
 * setters whose keys (basicInfo, contact, work, skill, interest, learning, place) are the same
 * ones UserDetailInfo maps with Gson field annotations. identityId has no annotation and binds to
 * the key identityId.
 */
package com.renrato.type;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/*
	身份对象详细信息模型
*/
public class IdentityDetailInfo {

	private int identityId;

	/**
	 * identityBase nests a full IdentityInfo, so that class's date parsing and isDefault mapping
	 * run for it as well.
	 */
	private IdentityInfo identityBase;

	private UserBasicInfo userBasicInfo;

	private UserContactInfo userContactInfo;

	/**
	 * Each list field holds whatever list the parser or caller supplied; a missing key leaves it
	 * null rather than empty.
	 */
	private List<UserWorkInfo> userWorkInfos;

	private List<UserSkillInfo> userSkillInfos;

	private List<UserInterestInfo> userInterestInfos;

	private List<UserLearningInfo> userLearningInfos;

	private List<UserPlaceInfo> userPlaceInfos;

	private List<Verify> verify;

	public int getIdentityId() {
		return identityId;
	}

	public void setIdentityId(int identityId) {
		this.identityId = identityId;
	}

	public UserBasicInfo getUserBasicInfo() {
		return userBasicInfo;
	}

	@JsonProperty("basicInfo")
	public void setUserBasicInfo(UserBasicInfo userBasicInfo) {
		this.userBasicInfo = userBasicInfo;
	}

	public IdentityInfo getIdentityBase() {
		return identityBase;
	}

	@JsonProperty("identityBase")
	public void setIdentityBase(IdentityInfo identityBase) {
		this.identityBase = identityBase;
	}

	public UserContactInfo getUserContactInfo() {
		return userContactInfo;
	}

	@JsonProperty("contact")
	public void setUserContactInfo(UserContactInfo userContactInfo) {
		this.userContactInfo = userContactInfo;
	}

	public List<UserWorkInfo> getUserWorkInfos() {
		return userWorkInfos;
	}

	@JsonProperty("work")
	public void setUserWorkInfos(List<UserWorkInfo> userWorkInfos) {
		this.userWorkInfos = userWorkInfos;
	}

	public List<UserSkillInfo> getUserSkillInfos() {
		return userSkillInfos;
	}

	@JsonProperty("skill")
	public void setUserSkillInfos(List<UserSkillInfo> userSkillInfos) {
		this.userSkillInfos = userSkillInfos;
	}

	public List<UserInterestInfo> getUserInterestInfos() {
		return userInterestInfos;
	}

	@JsonProperty("interest")
	public void setUserInterestInfos(List<UserInterestInfo> userInterestInfos) {
		this.userInterestInfos = userInterestInfos;
	}

	public List<UserLearningInfo> getUserLearningInfos() {
		return userLearningInfos;
	}

	@JsonProperty("learning")
	public void setUserLearningInfos(List<UserLearningInfo> userLearningInfos) {
		this.userLearningInfos = userLearningInfos;
	}

	public List<UserPlaceInfo> getUserPlaceInfos() {
		return userPlaceInfos;
	}

	@JsonProperty("place")
	public void setUserPlaceInfos(List<UserPlaceInfo> userPlaceInfos) {
		this.userPlaceInfos = userPlaceInfos;
	}

	public List<Verify> getVerify() {
		return verify;
	}

	@JsonIgnore
	public void setVerify(List<Verify> verify) {
		this.verify = verify;
	}

}
