package com.renrato.type;

import java.io.Serializable;

/**
 * One work entry of a profile. Field and setter names are the JSON keys (id, userId, company_id,
 * companyName, positionName, industryName, startDate, endDate, currented, parttime, department,
 * remarks), so Gson and Jackson read it alike.
 */
public class UserWorkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private int userId;

	private int company_id;

	private String companyName;

	private String positionName;

	private String industryName;

	/**
	 * A year; "0" when not given.
	 */
	private String startDate;

	/**
	 * A year; "0" means up to now.
	 */
	private String endDate;

	/**
	 * 1 for the current job; only those show on a card.
	 */
	private int currented;

	/**
	 * 1 for an organisation entry rather than a job.
	 */
	private int parttime;

	private String department;

	private String remarks;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getCompany_id() {
		return company_id;
	}

	public void setCompany_id(int company_id) {
		this.company_id = company_id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getIndustryName() {
		return industryName;
	}

	public void setIndustryName(String industryName) {
		this.industryName = industryName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getCurrented() {
		return currented;
	}

	public void setCurrented(int currented) {
		this.currented = currented;
	}

	public int getParttime() {
		return parttime;
	}

	public void setParttime(int parttime) {
		this.parttime = parttime;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
