/*
 * Groups string keys for profile fields and int choices for which name to show, each inside its
 * own nested class.
 */
package com.renrato.android.model;

public class ModelType {
	/**
	 * Keys are camelCase here and snake_case in ContactInfo. Each value must match what its
	 * readers expect character for character, so renaming a value breaks lookups.
	 */
	public class BasicInfo {
	    public final static String REALNAME = "realname";
	    public final static String NICKNAME = "nickname";
	    public final static String ENGLISHNAME = "englishname";
	    public final static String CITYCODE = "cityCode";
	    public final static String MINGPIANPIC = "mingpianPic";
	    public final static String SEX = "sex";
	    public final static String BIRTHDAY = "birthday";
	    public final static String LUNAR = "lunar";
	    public final static String BLOODTYPE = "bloodType";
	    public final static String STAR = "star";
	    public final static String RELATIONSHIP = "relationship";
	    public final static String HOMETOWNCITYCODE = "hometownCityCode";
	}
	
	public class ContactInfo {
	    public final static String MOBILE = "mobile";
	    public final static String MOBILEWORK = "mobile_work";
	    public final static String TELEPHONE = "telephone";
	    public final static String FAX = "fax";
	    public final static String EMAIL = "email";
	    public final static String EMAILWORK = "email_work";
	    public final static String HOMEADDRESS = "home_address";
	    public final static String WORKADDRESS = "work_address";
	    public final static String QQ = "qq";
	    public final static String QQ2 = "qq2";
	    public final static String WEIBO = "weibo";
	    public final static String WEIXIN = "weixin";
	    public final static String MSN = "msn";
	}
	
	/**
	 * Every key in this group starts with "singleture_"; the constant names mix case but the
	 * values are what count.
	 */
	public class Singleture {
		public final static String work = "singleture_work";
	    
	    public final static String skill = "singleture_skill";
	    
	    public final static String Learning = "singleture_Learning";
	}
	
	/**
	 * Int codes 1 to 3 picking which name to display; a new option needs a value not already used.
	 */
	public class ShowName {
		public static final int REALNAME = 1;
		public static final int NICKNAME = 2;
		public static final int ENGLISHNAME = 3;
	}
}
