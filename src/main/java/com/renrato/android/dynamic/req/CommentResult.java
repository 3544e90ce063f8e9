/*
 * Wraps a single CommentInfo in the field comment, with a plain getter and setter.
 */
package com.renrato.android.dynamic.req;

public class CommentResult {
	private CommentInfo comment;

	public CommentInfo getComment() {
		return comment;
	}

	public void setComment(CommentInfo comment) {
		this.comment = comment;
	}
}
