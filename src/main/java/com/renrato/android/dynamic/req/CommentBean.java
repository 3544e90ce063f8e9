/*
 * Holds the list read from a comments answer's data key; it is null until set.
 */
package com.renrato.android.dynamic.req;

import java.util.List;

/**
 * A page of comments: {"data":[CommentResult]}.
 */
public class CommentBean {

	private List<CommentResult> data;

	public List<CommentResult> getData() {
		return data;
	}

	public void setData(List<CommentResult> data) {
		this.data = data;
	}
}
