/*
 * Shares a circle or a person card with userId as a chat message. initMessage builds it in the
 * constructor. The packet ID is the caller's serialId or a random string, the body is a localized
 * text chosen by shareType, and a notice entry carries shareId. Sending matches a plain message: a
 * direct send when connected and authenticated; otherwise, or on error, the message is queued and
 * the notification service restarted. A null connection drops the message.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.listener.ShareListener;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.TextUtil;
import com.renrato.error.BaseException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class ShareContentTask extends BaseBusyTask<Context> {
	private int userId;
	private XMPPConnection connection;
	private String shareId;
	private ShareListener.ShareType shareType;
	private String seridlId;
	private Message sentMessage;
	public ShareContentTask(Context context,int userId,ShareListener.ShareType shareType,String shareId,String waitText,String serialId) {
		super(context, waitText);
		this.userId = userId;
		this.shareId = shareId;
		this.shareType = shareType;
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
	}
	
	public String getSerialId() {
		return seridlId;
	}
	
	private void initMessage(){
		sentMessage = new Message(ApplicationUtil.getXmppConnectionUserName(userId), Message.Type.chat);
		sentMessage.setPacketID(seridlId);
		// The base notice is set first. Then shareId goes to setNoticeCircle for activity shares
		// and to setNoticePerson for every other share type.
		sentMessage.setNotice("", null);
		if(shareType==ShareListener.ShareType.activity){
			sentMessage.setBody(MingxinpianApp.getLocalization().getLanguage("xmpp_share_circle_content"));
			sentMessage.setNoticeCircle(shareId, null);
		}else{
			sentMessage.setBody(MingxinpianApp.getLocalization().getLanguage("xmpp_share_card_content"));
			sentMessage.setNoticePerson(shareId, null);
		}
	}
}
