/*
 * Groups one circle member's full profile: basic info, identity, and lists of work, skill and
 * interest entries. It has plain getters and setters with no checks or copying, so each value is
 * exactly what was last set.
 */
package com.renrato.android.group.bean;

import com.renrato.type.IdentityInfo;
import com.renrato.type.UserBasicInfo;
import com.renrato.type.UserInterestInfo;
import com.renrato.type.UserSkillInfo;
import com.renrato.type.UserWorkInfo;

import java.util.List;

public class CircleMemberBean {

	private UserBasicInfo basicInfo;
	/**
	 * No list field has a default, so each stays null until its setter is called.
	 */
	private List<UserWorkInfo> work;
	private IdentityInfo identityBase;
	private List<UserSkillInfo> skill;
	private List<UserInterestInfo> interest;

	public UserBasicInfo getBasicInfo() {
		return basicInfo;
	}

	public void setBasicInfo(UserBasicInfo basicInfo) {
		this.basicInfo = basicInfo;
	}

	public List<UserWorkInfo> getWork() {
		return work;
	}

	public void setWork(List<UserWorkInfo> work) {
		this.work = work;
	}

	public IdentityInfo getIdentityBase() {
		return identityBase;
	}

	public void setIdentityBase(IdentityInfo identityBase) {
		this.identityBase = identityBase;
	}

	public List<UserSkillInfo> getSkill() {
		return skill;
	}

	public void setSkill(List<UserSkillInfo> skill) {
		this.skill = skill;
	}

	public List<UserInterestInfo> getInterest() {
		return interest;
	}

	public void setInterest(List<UserInterestInfo> interest) {
		this.interest = interest;
	}
}
