/*
 * Looks up localized strings by ID and formats timestamps as date and as time text.
 */
package com.renrato.android.location;

/**
 * 本地化资源中心
 *
 */
public interface Localization {
	/**
	 * 获取本地化客户化定制语言包字段
	 */
	String getLanguage(String languageID);
	
	
	public String getDate(long timeStamp) ;
	
	public String getTime(long timeStamp) ;
}
