/*
 * Pairs one SpeakResult with its list of CommentInfo entries and two boolean flags. CommentView
 * reads the comment list to build its rows, and tags its send button with the whole bean.
 */
package com.renrato.android.dynamic.req;

import java.util.List;

public class SpeakChildBean {
	private SpeakResult speak;
	/**
	 * May be null; CommentView treats null and an empty list alike and shows no comment rows.
	 */
	private List<CommentInfo> commentInfos;
	private boolean isLoadComment;
	private boolean isSelect;
	
	public boolean isLoadComment() {
		return isLoadComment;
	}
	public void setLoadComment(boolean isLoadComment) {
		this.isLoadComment = isLoadComment;
	}
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	public SpeakResult getSpeak() {
		return speak;
	}
	public void setSpeak(SpeakResult speak) {
		this.speak = speak;
	}
	public List<CommentInfo> getCommentInfos() {
		return commentInfos;
	}
	public void setCommentInfos(List<CommentInfo> commentInfos) {
		this.commentInfos = commentInfos;
	}
}
