/*
 * Sends one chat message to userId's XMPP name. The message is built in the constructor, so its
 * packet ID (the caller's serialId or a random string) is fixed before execution and can be read
 * through getSerialId(). If the send throws, or the connection is not connected and authenticated,
 * the message is queued with addPacket and the notification service restarted. A null connection
 * drops the message.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.android.util.XMPPUtil;
import com.renrato.error.BaseException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class SendMessageTask extends BaseTask<Context>{

	private XMPPConnection connection;
	
	private int userId;
	
	private String body;
	
	private String seridlId;
	
	private Message sentMessage;
	
	public SendMessageTask(Context context,int userId, String body, String serialId) {
		super(context);
		this.userId = userId;
		this.body = body;
		// A null serialId gets a random string, so every message has a packet ID.
		this.seridlId = serialId == null ? TextUtil.getRandomString() : serialId;
		initMessage();
	}

	@Override
	protected void onExecute() throws BaseException {
		connection = MingxinpianApp.getXmppConnection();
		if (connection != null){
			if(connection.isConnected() && connection.isAuthenticated()){
				try{
					connection.sendPacket(sentMessage);
				}catch(Exception e){
					connection.addPacket(sentMessage);
					MingxinpianApp.getNotificationManager().startNotificationService();
				}
			}else{
				connection.addPacket(sentMessage);
				MingxinpianApp.getNotificationManager().startNotificationService();
			}
		}
	}
	
	@Override
	protected void onExecuteOk() {
		super.onExecuteOk();
		XMPPUtil.clearTimer();
	}
	
	public String getSerialId() {
		return seridlId;
	}
	
	private void initMessage(){
		sentMessage = new Message(ApplicationUtil.getXmppConnectionUserName(userId), Message.Type.chat);
		sentMessage.setBody(body);
		sentMessage.setPacketID(seridlId);
	}

}
