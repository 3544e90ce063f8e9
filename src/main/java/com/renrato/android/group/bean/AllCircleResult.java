package com.renrato.android.group.bean;

import java.util.List;

/**
 * Answer of the circle list calls: {"data":[CircleEntity]}.
 */
public class AllCircleResult {

	private List<CircleEntity> data;

	public List<CircleEntity> getData() {
		return data;
	}

	public void setData(List<CircleEntity> data) {
		this.data = data;
	}
}
