/*
 * Holds one education entry as ids and plain strings. The same names serve Gson, which reads
 * fields, and Jackson, which reads setters, so no annotation is needed. Each getter returns what
 * its setter last stored.
 */
package com.renrato.type;

import java.io.Serializable;

/**
 * One education entry of a profile. Field and setter names are the JSON keys.
 */
public class UserLearningInfo implements Serializable {

	/**
	 * A fixed value keeps a serialized entry readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * An int, so an entry without an id reads 0.
	 */
	private int id;

	private int userId;

	private String schoolName;

	/**
	 * Stored as text; nothing here parses or checks it as a year.
	 */
	private String schoolInYear;

	private String schoolType;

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

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getSchoolInYear() {
		return schoolInYear;
	}

	public void setSchoolInYear(String schoolInYear) {
		this.schoolInYear = schoolInYear;
	}

	public String getSchoolType() {
		return schoolType;
	}

	public void setSchoolType(String schoolType) {
		this.schoolType = schoolType;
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
