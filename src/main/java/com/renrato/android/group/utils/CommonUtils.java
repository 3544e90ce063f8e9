/*
 * Maps four profile type keys to display strings. getTitleAndSign takes the entry at the key's
 * index from three parallel arrays, and typeValues is filled from the app localization when the
 * class loads.
 */
package com.renrato.android.group.utils;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.location.Localization;

public class CommonUtils {
	
	private static Localization localization=MingxinpianApp.getLocalization();

	/**
	 * 工作Type
	 */
	public static final String Work = "Work";
	/**
	 * 兴趣爱好Type
	 */
	public static final String Interest = "Interest";
	/**
	 * 兴趣TypeName
	 */
	public static final String InterestName = "兴趣爱好";
	/**
	 * 基本信息Type
	 */
	public static final String BasicInfo = "BasicInfo";
	/**
	 * 基本信息名称
	 */
	public static final String BasicInfoName = "基本信息";
	/**
	 * 专业技能
	 */
	public static final String Skill = "Skill";
	/**
	 * 专业技能
	 */
	public static final String SkillName = "工作技能";

	/**
	 * Resolved once at class load, so these labels follow the language active at that moment. The
	 * order must match typeIDs, title1 and title2.
	 */
	public static String[] typeValues = {localization.getLanguage("business"),localization.getLanguage("making_friends"),localization.getLanguage("love_and_marriage"),localization.getLanguage("recruit")};
	public static String[] typeIDs = {Work,Interest,BasicInfo,Skill};
	public static String[] title1 = {"公司名称","兴趣爱好","基本信息","工作技能"};
	public static String[] title2 = {"职务","标题","标题","标题"};

	/**根据  Type 获取 title 和  sign
	 */
	public static String[] getTitleAndSign(String  type){
		// A null or unknown type returns an array of three nulls. For example, "Interest" yields
		// {title1[1], title2[1], typeValues[1]}.
		String [] titleStrs = new String[3];
		if(CommonUtils.Work.equals(type)){
			titleStrs[0]= title1[0];
			titleStrs[1]= title2[0];
			titleStrs[2]=typeValues[0];
		}else if(CommonUtils.Interest.equals(type)){
			titleStrs[0]= title1[1];
			titleStrs[1]= title2[1];
			titleStrs[2]=typeValues[1];
		}else if(CommonUtils.BasicInfo.equals(type)){
			titleStrs[0]= title1[2];
			titleStrs[1]= title2[2];
			titleStrs[2]=typeValues[2];
		} else if(CommonUtils.Skill.equals(type)){
			titleStrs[0]= title1[3];
			titleStrs[1]= title2[3];
			titleStrs[2]=typeValues[3];
		}
		return titleStrs;
	}
}
