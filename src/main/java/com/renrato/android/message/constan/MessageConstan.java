package com.renrato.android.message.constan;

/**
 * Values stored as MessageEntityInfo type. The listeners route on them, so renumbering them
 * changes how saved messages open.
 */
public class MessageConstan {
	/**
	 * 消息类型 名片分享
	 */
	public static final int personInfo = 1;
	/**
	 * 消息类型 活动分享
	 */
	public static final int circleInfo = 2;
	/**
	 * 消息类型 通知
	 */
	public static final int notification = 3;
	/**
	 * 消息类型 链接分享
	 */
	public static final int urlInfo = 4;
	/**
	 * 消息类型 好友聊天信息
	 */
	public static final int message = 5;
	/**
	 * 消息类型 投票
	 */
	public static final int vote = 6;

}
