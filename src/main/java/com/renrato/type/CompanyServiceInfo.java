/*
 * Holds one service entry of a company, with the owning company's id, logo and banner beside the
 * service's own name, brief, image link and orderby value. Under standard bean naming, underscored
 * accessors such as setType_name give the JSON property name type_name, so these names must match
 * the server's keys.
 */
package com.renrato.type;

public class CompanyServiceInfo {
	private String name;
	private int id;
	private String type_name; // 服务类型名称
	private int orderby;
	private String brief;
	private int company_id;
	
	/**
	 * audit_state is kept as a raw int, and no range or values are checked here.
	 */
	private int audit_state;
	private String logo; // 所属公司 logo
	private String ad_banner; // 所属公司 ad_banner
	
	private String imageUrl; // 服务图片链接
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public int getOrderby() {
		return orderby;
	}

	public void setOrderby(int orderby) {
		this.orderby = orderby;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public int getCompany_id() {
		return company_id;
	}

	public void setCompany_id(int company_id) {
		this.company_id = company_id;
	}

	public int getAudit_state() {
		return audit_state;
	}

	public void setAudit_state(int audit_state) {
		this.audit_state = audit_state;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getAd_banner() {
		return ad_banner;
	}

	public void setAd_banner(String ad_banner) {
		this.ad_banner = ad_banner;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	
}
