package com.renrato.android.group.bean;

import java.util.List;

/**
 * Answer of the circle member search: {"data":[CircleUserInfoBean]}.
 */
public class CircleMemberResult {

	private List<CircleUserInfoBean> data;

	public List<CircleUserInfoBean> getData() {
		return data;
	}

	public void setData(List<CircleUserInfoBean> data) {
		this.data = data;
	}
}
