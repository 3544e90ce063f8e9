/*
 * Holds a profile's thirteen contact strings so that two JSON libraries read the same keys. Gson
 * maps fields, so the four snake_case keys need @SerializedName on the fields. Jackson maps
 * setters, so those four need @JsonProperty on the setters. The other nine keys equal both the
 * field name and the name Jackson derives from the setter.
 */
package com.renrato.type;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Contact section of a profile. Read by Gson (field names, @SerializedName) and by Jackson
 * (setter names, @JsonProperty); both give the keys the contact update sends: qq, qq2, msn, email,
 * email_work, mobile, mobile_work, telephone, fax, weibo, weixin, home_address, work_address.
 */
public class UserContactInfo implements Serializable {

	/**
	 * Gson fills this field directly by name; any setter is bypassed.
	 */
	private String qq;

	private String qq2;

	private String msn;

	private String email;

	/**
	 * Without this annotation Gson would look for the key emailWork.
	 */
	@SerializedName("email_work")
	private String emailWork;

	private String mobile;

	@SerializedName("mobile_work")
	private String mobileWork;

	private String telephone;

	private String fax;

	private String weibo;

	private String weixin;

	@SerializedName("home_address")
	private String homeAddress;

	@SerializedName("work_address")
	private String workAddress;

	public String getQQ() {
		return qq;
	}

	/**
	 * Jackson lower-cases the leading capitals of a setter name, so setQQ maps to qq and setQQ2 to
	 * qq2.
	 */
	public void setQQ(String qq) {
		this.qq = qq;
	}

	public String getQQ2() {
		return qq2;
	}

	public void setQQ2(String qq2) {
		this.qq2 = qq2;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailWork() {
		return emailWork;
	}

	/**
	 * The setter name gives mailWork, not emailWork, so only this annotation ties the setter to
	 * email_work; renaming the setter alone changes nothing for reading.
	 */
	@JsonProperty("email_work")
	public void setMailWork(String emailWork) {
		this.emailWork = emailWork;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobileWork() {
		return mobileWork;
	}

	/**
	 * Removing this would make Jackson expect mobileWork, leaving the field null for email-style
	 * snake_case input.
	 */
	@JsonProperty("mobile_work")
	public void setMobileWork(String mobileWork) {
		this.mobileWork = mobileWork;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getWeibo() {
		return weibo;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getHomeAddress() {
		return homeAddress;
	}

	/**
	 * The annotations on this setter and on the field must name the same key, or the two libraries
	 * diverge.
	 */
	@JsonProperty("home_address")
	public void setHomeAddress(String homeAddress) {
		this.homeAddress = homeAddress;
	}

	public String getWorkAddress() {
		return workAddress;
	}

	@JsonProperty("work_address")
	public void setWorkAddress(String workAddress) {
		this.workAddress = workAddress;
	}
}
