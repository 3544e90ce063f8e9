package com.renrato.android.message.entity;

import com.lidroid.xutils.db.annotation.Id;

/**
 * An entry of the local message list (notices, shares, votes, the service chat). Stored with
 * DbUtils, one column per field; the field names are the column names the queries use
 * (messageId, type, contentId, currentUserId, date, isRead, content, name, logo).
 */
public class MessageEntityInfo {

	/**
	 * Local key of the row.
	 */
	@Id(column = "_id")
	private int _id;

	/**
	 * A random UUID given when the entry is made.
	 */
	private String messageId;

	/**
	 * One of the MessageConstan values.
	 */
	private int type;

	/**
	 * Id of what the entry opens: an identity, a circle, a notice or a vote.
	 */
	private String contentId;

	private String fromId;

	/**
	 * The logged-in user the entry belongs to.
	 */
	private int currentUserId;

	/**
	 * Milliseconds.
	 */
	private long date;

	private boolean isRead;

	private String content;

	private String name;

	private String logo;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public int getCurrentUserId() {
		return currentUserId;
	}

	public void setCurrentUserId(int currentUserId) {
		this.currentUserId = currentUserId;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}
}
