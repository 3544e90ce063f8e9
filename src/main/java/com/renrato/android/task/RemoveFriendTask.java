/*
 * Removes a contact on the XMPP server and stores the resulting relationship in the local
 * database's sub column. The mode comes from eventState: 0 from the Temper constructor, or another
 * value from the IdentityInfo constructors (1 by default). When the stored sub is 3, a presence is
 * sent instead of touching the roster. Otherwise remove() deletes the roster entry and, if that
 * succeeded, rewrites sub. Callers read isSuccess() after the run: it is false after an unusable
 * connection or a failed roster removal.
 */
package com.renrato.android.task;

import android.content.Context;
import android.util.Log;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.friends.moble.Temper;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class RemoveFriendTask extends BaseBusyTask<Context> {
	
	/**
	 * Starts true and is only ever set to false; a DbException or a null roster leaves it true.
	 */
	private boolean isSuccessed = true;
	/**
	 * 0 uses the Temper when present, else identityInfo, and sends unsubscribe; any other value
	 * uses identityInfo alone and sends unsubscribed.
	 */
	private int eventState;
	private Temper temper;
	private IdentityInfo identityInfo;
	public RemoveFriendTask(Context context, Temper temper, String waitText) {
		super(context, waitText);
		this.eventState = 0;
		this.temper = temper;
	}
	public RemoveFriendTask(Context context, IdentityInfo identityInfo, String waitText) {
		super(context, waitText);
		this.eventState = 1;
		this.identityInfo = identityInfo;
	}
	/**
	 * Lets the caller pick the mode; every branch below treats any value other than 0 like 1.
	 */
	public RemoveFriendTask(Context context, IdentityInfo identityInfo, String waitText,int eventState) {
		super(context, waitText);
		this.eventState = eventState;
		this.identityInfo = identityInfo;
	}
	private XMPPConnection connection;
	@Override
	protected void onExecute() throws BaseException {
		connection = MingxinpianApp.getXmppConnection();
		// The connection must be present, connected and authenticated; otherwise the task fails
		// and the notification service is restarted so work can resume later.
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			try {
				if(eventState == 0){
					if(temper!=null){
						// sub 3 is handled with a presence alone and the roster entry is kept;
						// this mode turns 3 into 2, the other mode turns 3 into 1.
						if(temper.getSub()==3){
							connection.sendPacket(createPresence());
							// With the Temper constructor identityInfo starts null, so a fresh
							// object carries the new sub; the row is matched by the Temper's
							// identityId, not the object's.
							if(identityInfo==null){
								identityInfo = new IdentityInfo();
							}
							identityInfo.setSub(2);
							MingxinpianApp.dbUtils.update(identityInfo, WhereBuilder.b("identityId", "=", temper.getIdentityId()), "sub");
							ApplicationUtil.getNotificationService().cancelAll();
						}else{
							Roster roster = connection.getRoster();
							if (roster == null) {
								return ;
							}
							remove(roster);
						}
					}else{
						if(identityInfo.getSub()==3){
							connection.sendPacket(createPresence());
							identityInfo.setSub(2);
							MingxinpianApp.dbUtils.update(identityInfo, WhereBuilder.b("identityId", "=", identityInfo.getIdentityId()), "sub");
							ApplicationUtil.getNotificationService().cancelAll();
						}else{
							Roster roster = connection.getRoster();
							if (roster == null) {
								return ;
							}
							remove(roster);
						}
					}
					
				}else{
					if(identityInfo.getSub() ==3){
						connection.sendPacket(createPresence());
						identityInfo.setSub(1);
						MingxinpianApp.dbUtils.update(identityInfo, WhereBuilder.b("identityId", "=", identityInfo.getIdentityId()), "sub");
						ApplicationUtil.getNotificationService().cancelAll();
					}else{
						Roster roster = connection.getRoster();
						if (roster == null) {
							return ;
						}
						remove(roster);
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else {
			isSuccessed = false;
			MingxinpianApp.getNotificationManager().startNotificationService();
		}
	}
	/**
	 * Mode 0 sends unsubscribe, which in XMPP asks to stop receiving the contact's presence; other
	 * modes send unsubscribed, which cancels the contact's subscription to ours. The target is the
	 * XMPP name built from the Temper's userId when present, else from identityInfo's.
	 */
	private Presence createPresence() {
		Presence presence;
		if(eventState == 0){
			presence = new Presence(Presence.Type.unsubscribe);
			if(temper!=null){
				presence.setTo(ApplicationUtil.getXmppConnectionUserName(temper.getUserId()));
			}else{
				presence.setTo(ApplicationUtil.getXmppConnectionUserName(identityInfo.getUserId()));
			}
		}else{
			presence = new Presence(Presence.Type.unsubscribed);
			presence.setTo(ApplicationUtil.getXmppConnectionUserName(identityInfo.getUserId()));
		}
		return presence;
	}
	
	public boolean isSuccess() {
		return isSuccessed;
	}
	
	/**
	 * Looks up the entry by the contact's XMPP name and removes it; any exception is logged and
	 * marks failure. The finally block writes state only when isSuccessed is still true.
	 */
	private void remove(Roster roster) {
		try {
			if(eventState == 0){
				if(temper!=null){
					roster.removeEntry(roster.getEntry(ApplicationUtil.getXmppConnectionUserName(temper.getUserId())));
				}else{
					roster.removeEntry(roster.getEntry(ApplicationUtil.getXmppConnectionUserName(identityInfo.getUserId())));
				}
			}else{
				roster.removeEntry(roster.getEntry(ApplicationUtil.getXmppConnectionUserName(identityInfo.getUserId())));
			}
		} catch (Exception e) {
			isSuccessed = false;
			Log.e("xmpp remove friend failed", "" + e.getMessage());
		}finally{
			if(isSuccessed){
				ApplicationUtil.getNotificationService().cancelAll();
				try {
					if(eventState == 0){
						if(identityInfo==null){
							identityInfo = new IdentityInfo();
						}
						// Mode 0 maps sub 3 to 2 and anything else to 0, so a value of 1 becomes
						// 0; a fresh IdentityInfo created above goes through the same test.
						if(identityInfo.getSub()==3){
							identityInfo.setSub(2);
						}else{
							identityInfo.setSub(0);
						}
						if(temper!=null){
							MingxinpianApp.dbUtils.update(identityInfo, WhereBuilder.b("identityId", "=", temper.getIdentityId()), "sub");
						}else{
							MingxinpianApp.dbUtils.update(identityInfo, WhereBuilder.b("identityId", "=", identityInfo.getIdentityId()), "sub");
						}
					}else{
						// Other modes map sub 3 to 1 and anything else to 0.
						if(identityInfo.getSub() ==3){
							identityInfo.setSub(1);
						}else{
							identityInfo.setSub(0);
						}
						MingxinpianApp.dbUtils.update(identityInfo, WhereBuilder.b("identityId", "=", identityInfo.getIdentityId()), "sub");
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
