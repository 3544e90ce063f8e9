package com.renrato.android.dynamic.req;

/**
 * A comment or a like on a speak. Field and setter names are the JSON keys.
 */
public class CommentInfo {

	private int commentId;

	/**
	 * The identity that wrote it.
	 */
	private int identityId;

	private String content;

	/**
	 * 1 for a like, which is not listed with the comments.
	 */
	private int liked;

	/**
	 * Name of that identity; filled in on the client.
	 */
	private String name;

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public int getIdentityId() {
		return identityId;
	}

	public void setIdentityId(int identityId) {
		this.identityId = identityId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLiked() {
		return liked;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
