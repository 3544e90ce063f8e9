/*
 * Holds format templates for message summaries in which each %s is filled in order. The ones that
 * start with "%s:" or "%s :" take two arguments, a leading name and then the item text, while the
 * rest take only the item text.
 */
package com.renrato.android.message.constan;

public class MessageContent {
	
	public static final String CARD_NOTICATION_CONTENT = "[通知:%s]";
	public static final String CIRCLE_NOTICATION_CONTENT = "%s :[通知:%s]";
	public static final String CARD_SHARE_CONTENT = "%s:[分享名片:%s]";
	public static final String CARD_VOTE_CONTENT = "[投票:%s]";
	public static final String CARD_PERSON_SHARE_CONTENT = "[分享名片:%s]";
	public static final String CIRCLE_SHARE_CONTENT = "%s:[分享活动:%s]";
	public static final String CIRCLE_PERSON_SHARE_CONTENT = "[分享活动:%s]";
	public static final String CIRCLE_VOTE_CONTENT = "%s:[投票:%s]";

}
