package com.renrato.type;

import java.io.Serializable;

/**
 * One place entry of a profile. Field and setter names are the JSON keys.
 */
public class UserPlaceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private int userId;

	private String name;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
