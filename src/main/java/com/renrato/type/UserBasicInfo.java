package com.renrato.type;

/**
 * Basic section of a user's or an identity's profile. Read by Gson (user/info/detail, field
 * names) and by Jackson (identity detail, circle members, basic info update; setter names); both
 * give the same keys: realname, nickname, englishname, sex, lunar, age, star, relationship,
 * bloodType, provinceCode, cityCode, hometownProvinceCode, hometownCityCode, address, birthday.
 */
public class UserBasicInfo {

	private String realname;

	private String nickname;

	private String englishname;

	/**
	 * -1 means unset (the row starts unchecked and the update leaves sex out); 0 is female, any other value male.
	 */
	private int sex = -1;

	private String lunar;

	private int age;

	private String star;

	private String relationship;

	private String bloodType;

	private int provinceCode;

	/**
	 * 0 means no city.
	 */
	private int cityCode;

	private int hometownProvinceCode;

	private int hometownCityCode;

	private String address;

	private String birthday;

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEnglishname() {
		return englishname;
	}

	public void setEnglishname(String englishname) {
		this.englishname = englishname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getLunar() {
		return lunar;
	}

	public void setLunar(String lunar) {
		this.lunar = lunar;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getRelathionship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getBloodType() {
		return bloodType;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public int getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(int provinceCode) {
		this.provinceCode = provinceCode;
	}

	public int getCityCode() {
		return cityCode;
	}

	public void setCityCode(int cityCode) {
		this.cityCode = cityCode;
	}

	public int getHometownProvinceCode() {
		return hometownProvinceCode;
	}

	public void setHometownProvinceCode(int hometownProvinceCode) {
		this.hometownProvinceCode = hometownProvinceCode;
	}

	public int getHometownCityCode() {
		return hometownCityCode;
	}

	public void setHometownCityCode(int hometownCityCode) {
		this.hometownCityCode = hometownCityCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
}
