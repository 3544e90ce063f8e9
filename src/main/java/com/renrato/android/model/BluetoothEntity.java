/*
 * Plain data holder that pairs a circle id with an int flag, read and written only through its
 * accessors.
 */
package com.renrato.android.model;

public class BluetoothEntity {
	private String circleId;
	private int isSude;
	
	public String getCircleId() {
		return circleId;
	}
	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}
	public int getIsSude() {
		return isSude;
	}
	public void setIsSude(int isSude) {
		this.isSude = isSude;
	}
	
}
