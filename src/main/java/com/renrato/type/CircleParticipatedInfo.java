package com.renrato.type;

/**
 * A circle or activity in the found / my-look lists. Read by Jackson, so the setter names are
 * the JSON keys.
 */
public class CircleParticipatedInfo {

	private int id;

	private String naturalName;

	private String logo;

	/**
	 * 0 means no location.
	 */
	private int cityCode;

	private String address;

	/**
	 * yyyy-MM-dd'T'HH:mm:ss.SSSZ; empty when the circle has no dates.
	 */
	private String startTime;

	private String endTime;

	private int creatorUserId;

	private String creatorIdentityId;

	/**
	 * 1 when the current user has joined.
	 */
	private int involved;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNaturalName() {
		return naturalName;
	}

	public void setNaturalName(String naturalName) {
		this.naturalName = naturalName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getCityCode() {
		return cityCode;
	}

	public void setCityCode(int cityCode) {
		this.cityCode = cityCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getCreatorUserId() {
		return creatorUserId;
	}

	public void setCreatorUserId(int creatorUserId) {
		this.creatorUserId = creatorUserId;
	}

	public String getCreatorIdentityId() {
		return creatorIdentityId;
	}

	public void setCreatorIdentityId(String creatorIdentityId) {
		this.creatorIdentityId = creatorIdentityId;
	}

	public int getInvolved() {
		return involved;
	}

	public void setInvolved(int involved) {
		this.involved = involved;
	}
}
