package com.renrato.android.dynamic.req;

import java.util.List;

/**
 * A page of speaks: {"data":[SpeakChildBean]}. Drafts are written with Gson and read back with
 * Jackson, so the field and the setter both carry the key data.
 */
public class SpeakBean {

	private List<SpeakChildBean> data;

	public List<SpeakChildBean> getData() {
		return data;
	}

	public void setData(List<SpeakChildBean> data) {
		this.data = data;
	}
}
