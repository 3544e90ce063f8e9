/*
 * Sends a contact request by adding a roster entry for userId that carries addMessage, the
 * optional myIdentityId, toId and status. If the connection is unusable or createEntry throws,
 * handleFriend() queues an equivalent subscribe presence on the connection and restarts the
 * notification service, so the request can go out later. A usable connection whose roster is null
 * does nothing. When the task completes, a localized "collect_have_sent" toast is shown.
 */
package com.renrato.android.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class SendCollectTask extends BaseBusyTask<Context> {
	private int userId;
	
	private String status;
	
	private int toId;
	private String addMessage;

	public SendCollectTask(Context context, int userId,String status, int toId,
			String addMessage, String waitText) {
		super(context, waitText);
		this.userId = userId;
		this.status = status;
		this.toId = toId;
		this.addMessage = addMessage;
	}

	/**
	 * This form also sends the sender's identity id; the first form leaves myIdentityId null.
	 */
	public SendCollectTask(Context context, int userId,String status, int toId,
			String myIdentityId, String addMessage, String waitText) {
		super(context, waitText);
		this.userId = userId;
		this.status = status;
		this.toId = toId;
		this.myIdentityId = myIdentityId;
		this.addMessage = addMessage;
	}

	private String myIdentityId;

	private XMPPConnection connection;

	@Override
	protected void onExecute() throws BaseException {
		connection = MingxinpianApp.getXmppConnection();
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			Roster roster = connection.getRoster();
			if (roster != null) {
				try {
					// A null or empty myIdentityId passes null instead, so both constructors share
					// this path.
					if (!TextUtils.isEmpty(myIdentityId)) {
						roster.createEntry(ApplicationUtil.getXmppConnectionUserName(userId),	addMessage, String.valueOf(myIdentityId), String.valueOf(toId), status ,null);
					} else {
						roster.createEntry(ApplicationUtil.getXmppConnectionUserName(userId), addMessage, 	null, String.valueOf(toId),	status, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("xmpp", String.valueOf(e.getMessage()));
					handleFriend();
				}
			}
		} else {
			handleFriend();
		}
	}
	
	
	@Override
	protected void onExecuteOk() {
		super.onExecuteOk();
		WidgetUtil.ToastMessage(getContext(), MingxinpianApp.getLocalization().getLanguage("collect_have_sent"));
		
	}

	/**
	 * Builds the fallback subscribe packet from this task's fields. The sender is the XMPP name of
	 * userId, toId is used as a plain number string, and the target is left unset when toId is 0.
	 */
	private Presence createPresence(int userId, int toId, String myIdentityId) {
		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setFrom(ApplicationUtil.getXmppConnectionUserName(userId));
		if (toId != 0) {
			presence.setTo(String.valueOf(toId));
		}
		presence.setIdentityId(myIdentityId);
		presence.setName(addMessage);
		presence.setStatus(status);
		return presence;
	}

	private void handleFriend() {
		if (connection == null) {
			// No connection to queue on; only the notification service is restarted.
		} else if (!TextUtils.isEmpty(myIdentityId)) {
			connection.addPacket(createPresence(userId, toId, String.valueOf(myIdentityId)));
		} else {
			connection.addPacket(createPresence(userId, toId, null));
		}
		// Reached in every case, including a null connection.
		MingxinpianApp.getNotificationManager().startNotificationService();
	}

}
