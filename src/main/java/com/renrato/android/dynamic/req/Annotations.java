/*
 * Holds two AnnotationsIdBean values, one under person and one under circle, each read and written
 * through a plain getter and setter.
 */
package com.renrato.android.dynamic.req;

public class Annotations {
	private AnnotationsIdBean person;
	private AnnotationsIdBean circle;
	
	public AnnotationsIdBean getPerson() {
		return person;
	}
	public void setPerson(AnnotationsIdBean person) {
		this.person = person;
	}
	
	public AnnotationsIdBean getCircle() {
		return circle;
	}
	public void setCircle(AnnotationsIdBean circle) {
		this.circle = circle;
	}
}
