/*
 * Resends queued packets over a given connection and leaves only the failures in that connection's
 * queue. Each Message is sent in turn; one that throws is kept in failed, and the notification
 * service is restarted. Packets of other types are neither sent nor kept, so they are gone after
 * onExecuteOk.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class SendPacketsTask extends BaseTask<Context>{

	private List<Packet> packets;
	private XMPPConnection xmppConnection;
	/**
	 * Collects the messages whose send threw; onExecuteOk writes them back to the queue.
	 */
	private List<Packet> failed = new ArrayList<Packet>();
	public SendPacketsTask(Context context,List<Packet> packets,XMPPConnection xmppConnection) {
		super(context);	
		this.packets = packets;
		this.xmppConnection = xmppConnection;
	}

	@Override
	protected void onExecute() throws BaseException {
		for (Packet packet : packets) {
			if(packet instanceof Message){
				try{
					xmppConnection.sendPacket((Message)packet);
				}catch(Exception e){
					failed.add(packet);
					MingxinpianApp.getNotificationManager().startNotificationService();
				}
			}
		}
	}
	
	@Override
	protected void onExecuteOk() {
		super.onExecuteOk();
		// Empties the connection's queue except the packets whose send failed.
		xmppConnection.getPackets().clear();
		xmppConnection.getPackets().addAll(failed);
	}
	
}
