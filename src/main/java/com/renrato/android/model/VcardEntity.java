/*
 * A plain holder of eight text fields, each with its own getter and setter; nothing is checked,
 * converted or derived, and the fields are only filled and read by other code.
 */
package com.renrato.android.model;

/**
 * Fields read from a scanned paper card, shown on the create card screen.
 */
public class VcardEntity {

	/**
	 * Every field starts null, and the setters accept null or any text, so code reading a card
	 * must allow for any field to be missing.
	 */
	private String name;

	private String position;

	private String company;

	private String email;

	private String address;

	private String telePhone;

	private String webUrl;

	private String workPhone;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
}
