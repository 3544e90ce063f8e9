package com.renrato.android.message;

import com.renrato.android.message.entity.MessageEntityInfo;

/**
 * 
 * @ClassName: MessageManager
 * @Description: 消息接受管理器
 * 
 */
public interface MessageManager {

	/**
	 * 接受到一条消息
	 * 
	 * @param messageInfo
	 */
	public void receiver(MessageEntityInfo messageInfo);

	/**
	 * 批量处理读取
	 * 
	 * @param type
	 */
	public void receiver(int type);

}
