/*
 * Carries two strings, a color string and a company name, through plain getters and setters;
 * nothing here interprets them.
 */
package com.renrato.android.dynamic.req;

public class RumorEntity {
	private String colorStr;
	private String companyName;
	public String getColorStr() {
		return colorStr;
	}
	public void setColorStr(String colorStr) {
		this.colorStr = colorStr;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	
}
