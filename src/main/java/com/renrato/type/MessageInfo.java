/*
 * Models one chat message whose body may carry text or an encoded image or audio item. Jackson
 * binds message_id, time, conversation_id and serial_id through annotated setters. The body, link
 * and voice-length getters derive their values from the body through TextUtil when no explicit
 * value is set.
 */
package com.renrato.type;

import android.text.TextUtils;

import com.renrato.android.util.TextUtil;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/*
	消息模型
*/
public class MessageInfo {

	private int messageId;
	private Date sendTime;
	private String direction;
	private String serialId;
	private String type;
	private String subject;
	private String body;
	private int conversationId;
	
	private String imageLink;
	
	private String audioLink;
	
	private long chatVoiceTime;
	
	public int getMessageId() {
		return messageId;
	}
	
	@JsonProperty("message_id")
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
	
	public Date getSendTime() {
		return sendTime;
	}
	
	/**
	 * The time text is read as epoch milliseconds, so "1400000000000" becomes that Date; null or
	 * empty gives the current time, and non-numeric text throws NumberFormatException from new
	 * Long.
	 */
	@JsonProperty("time")
	public void setSendTime(String sendTime) {
		if(!TextUtils.isEmpty(sendTime)) {
			this.sendTime = new Date(new Long(sendTime));
        }
        else {
        	this.sendTime = new Date();
        }
	}
	
	public void setSendTime(long sendTime) {
		// A zero value counts as unset and is replaced by the current time.
		if(sendTime != 0L) {
			this.sendTime = new Date(sendTime);
        }
        else {
        	this.sendTime = new Date();
        }
	}
	
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}
	
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		String content = body;
		if(body != null) {
			// Body text recognised as an image or audio message is hidden and null is returned, so
			// callers reach it through getImageLink or getAudioLink instead.
			if(!TextUtil.isValidMsgImage(body) && !TextUtil.isValidMsgAudio(body)) {
				return content;
			}
			return null;
		}
		return content;
	}
	public void setBody(String body) {
		this.body = body;
	}
	
	public int getConversationId() {
		return conversationId;
	}

	@JsonProperty("conversation_id")
	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public String getImageLink() {
		// An explicit link wins; otherwise the link is extracted from an image body, and any other
		// body gives null.
		if(imageLink != null) {
			return imageLink;
		} else {
			if(body != null && TextUtil.isValidMsgImage(body)) {
				return TextUtil.getImageUrl(body);
			}
		}

		return null;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public String getAudioLink() {
		if(audioLink != null) {
			return audioLink;
		} else {
			if(body != null && TextUtil.isValidMsgAudio(body)) {
				return TextUtil.getAudioSrc(body);
			}
		}
		return null;
	}

	public void setAudioLink(String audioLink) {
		this.audioLink = audioLink;
	}

	public String getSerialId() {
		return serialId;
	}
	
	@JsonProperty("serial_id")
	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public long getChatVoiceTime() {
		long voiceTime = 0;

		// A stored 0 counts as unset, so the duration is parsed from an audio body; text that is
		// not a long is swallowed and yields 0.
		if(chatVoiceTime != 0) {
			voiceTime = chatVoiceTime;
		} else {
			if(body != null && TextUtil.isValidMsgAudio(body)) {
				try {
					voiceTime = Long.parseLong(TextUtil.getAudioDuration(body));
				} catch (Exception e) {
				}
			}
		}

		return voiceTime;
	}

	public void setChatVoiceTime(long chatVoiceTime) {
		this.chatVoiceTime = chatVoiceTime;
	}
	
	
}
