package com.renrato.android.model;

/**
 * An autocomplete suggestion from search/complete (company, position, school, interest, place
 * or skill names).
 */
public class EntityThrinkBean {

	private int id;

	/**
	 * The suggested text.
	 */
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
