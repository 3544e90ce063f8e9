/*
 * Summarises one conversation: its id, the two participant ids, the other party's name and image,
 * its latest MessageInfo and a count. Jackson fills it through the annotated setters, which map
 * server keys such as owner_id to formId and with_id to toId. Unannotated setters like setCount
 * and setAboutme bind to the keys count and aboutme.
 */
package com.renrato.type;

import org.codehaus.jackson.annotate.JsonProperty;

public class ConversationInfo {
	private int conversationId;
	private int formId;
	private int toId;
	
	private int identityInfoId;
	
	private String userName;
	private String userImage;
	
	private MessageInfo latestMessage;
	private int count;
	
	private String aboutme;

	public int getConversationId() {
		return conversationId;
	}

	@JsonProperty("conversation_id")
	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public int getFormId() {
		return formId;
	}

	@JsonProperty("owner_id")
	public void setFormId(int formId) {
		this.formId = formId;
	}

	public int getToId() {
		return toId;
	}

	@JsonProperty("with_id")
	public void setToId(int toId) {
		this.toId = toId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public MessageInfo getLatestMessage() {
		return latestMessage;
	}

	/**
	 * The nested latest_message object is parsed as a MessageInfo, so that class's key mappings
	 * and time handling apply to it.
	 */
	@JsonProperty("latest_message")
	public void setLatestMessage(MessageInfo latestMessage) {
		this.latestMessage = latestMessage;
	}

	public String getUserImage() {
		return userImage;
	}

	@JsonProperty("mylogo")
	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public String getUserName() {
		return userName;
	}
	
	@JsonProperty("full_name")
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getIdentityInfoId() {
		return identityInfoId;
	}

	public void setIdentityInfoId(int identityInfoId) {
		this.identityInfoId = identityInfoId;
	}

	public String getAboutme() {
		return aboutme;
	}

	public void setAboutme(String aboutme) {
		this.aboutme = aboutme;
	}
	
	
}
