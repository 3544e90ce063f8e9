package com.renrato.android.dynamic.req;

/**
 * {"id":"<id>"} of a shared person or circle in a speak's annotations (written with Gson).
 */
public class AnnotationsIdBean {

	private String id;

	public AnnotationsIdBean(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
