package com.renrato.android.friends.moble;

/**
 * A row of the collected people list: the identity's shown values, its relation and its
 * pinyin sort letter.
 */
public class Temper {

	private int identityId;

	private int userId;

	private String name;

	private String logo;

	/**
	 * The identity's about text.
	 */
	private String content;

	/**
	 * Relation: 1 collected, 2 collected by, 3 both, 0 none.
	 */
	private int sub;

	/**
	 * First pinyin letter of the name, "#" when it has none.
	 */
	private String sortLetters;

	public int getIdentityId() {
		return identityId;
	}

	public void setIdentityId(int identityId) {
		this.identityId = identityId;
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

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSub() {
		return sub;
	}

	public void setSub(int sub) {
		this.sub = sub;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
