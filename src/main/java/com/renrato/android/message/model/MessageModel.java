/*
 * Central dispatch point for messages and account events. Static sets hold MessageReceiver and
 * AccountChangeCallBack listeners, and the static fan-out methods call each of them in turn. The
 * single shared instance keeps a list of MessageManager objects. receiverManager rewrites an
 * incoming message's content by type, stamps it with the current user id, saves it through
 * MingxinpianApp.dbUtils, posts a notification from the matching builder, and then hands the
 * message to each non-null manager.
 */
package com.renrato.android.message.model;

import android.app.Notification;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.dynamic.listener.MessageReceiver;
import com.renrato.android.message.MessageManager;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.renrato.android.notification.NormalNotificationBuilder;
import com.renrato.android.notification.NoticeVoteBuilder;
import com.renrato.android.notification.ShareNotificationBuilder;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.type.IdentityInfo;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MessageModel {
	/**
	 * Eagerly created singleton; the constructor is private, so no other instance can be built
	 * outside this class.
	 */
	public static MessageModel instance = new MessageModel();
	
	public static MessageModel getInstance() {
		return instance;
	}
	
	private MessageModel() {
	}
	
	/**
	 * A HashSet holds the receivers, so adding the same object twice registers it once and
	 * dispatch order is unspecified. A receiver must not add or remove receivers from inside a
	 * callback, because the for-each loops below would then throw ConcurrentModificationException.
	 */
	private static Set<MessageReceiver> messageDynamics = new HashSet<MessageReceiver>();
	
	/**
	 * Account callbacks follow the same set rules: no duplicates, no fixed order and no
	 * registration changes during dispatch.
	 */
	private static Set<AccountChangeCallBack> accountChangeCallBacks = new HashSet<MessageModel.AccountChangeCallBack>();
	public static void addMessageReceiver(MessageReceiver messageReceiver) {
		messageDynamics.add(messageReceiver);
	}
	
	public static void removeMessageReceiver(MessageReceiver messageReceiver) {
		messageDynamics.remove(messageReceiver);
	}
	
	public static void addAcountCallBacks(AccountChangeCallBack accountChangeCallBack) {
		accountChangeCallBacks.add(accountChangeCallBack);
	}
	
	public static void removeAcountCallBacks(AccountChangeCallBack accountChangeCallBack) {
		accountChangeCallBacks.remove(accountChangeCallBack);
	}
	
	/**
	 * Passes the flag unchanged to each registered callback's accountChange; with none registered
	 * it does nothing.
	 */
	public static void accountChange(boolean isOtherLogin) {
		if (accountChangeCallBacks != null && !accountChangeCallBacks.isEmpty()) {
			for (AccountChangeCallBack accountChangeCallBack : accountChangeCallBacks) {
				accountChangeCallBack.accountChange(isOtherLogin);
			}
		}
	}
	
	public static void changeButtom(boolean isOtherLogin) {
		if (accountChangeCallBacks != null && !accountChangeCallBacks.isEmpty()) {
			for (AccountChangeCallBack accountChangeCallBack : accountChangeCallBacks) {
				accountChangeCallBack.changeButtom(isOtherLogin);
			}
		}
	}
	
	/**
	 * The circle id is not checked, so a null reaches every receiver as is.
	 */
	public static void receiverDynamic(String circleId) {
		if (messageDynamics != null && !messageDynamics.isEmpty()) {
			for (MessageReceiver receiver : messageDynamics) {
				receiver.receiverDynamic(circleId);
			}
		}
	}
	
	public static void refreshDynamic() {
		if (messageDynamics != null && !messageDynamics.isEmpty()) {
			for (MessageReceiver receiver : messageDynamics) {
				receiver.refreshDynamic();
			}
		}
	}
	
	/**
	 * Unlike the static sets, this list belongs to the singleton and allows duplicates. A manager
	 * added twice is called twice per message, and remove takes out only the first occurrence.
	 */
	private List<MessageManager> managerLists = new ArrayList<MessageManager>();
	
	public void addMessageManager(MessageManager messageManager) {
		managerLists.add(messageManager);
	}
	
	public void removeMessageManager(MessageManager messageManager) {
		managerLists.remove(messageManager);
	}
	
	public interface AccountChangeCallBack {
		public void accountChange(boolean isOtherLogin);
		public void changeButtom(boolean isOtherLogin);
	}	
	
	/**
	 * Types 1, 2, 3 and 6 are rewritten, saved and notified; any other type goes straight to the
	 * manager dispatch without being saved. Example: type 2 with display name "Ann" and content
	 * "Trip" becomes "Ann:[label:Trip]", where label is that type's fixed prefix; with a null
	 * identity it becomes "[label:Trip]". A DbException from save propagates before the
	 * notification is posted and before any manager sees the message.
	 */
	public void receiverManager(Context context, MessageEntityInfo messageInfo, IdentityInfo myIdentityInfo) throws DbException {
		if (messageInfo != null) {
			// Type 3 uses NormalNotificationBuilder and notification id 7.
			if (3 == messageInfo.getType()) {
				if (myIdentityInfo != null) {
					messageInfo.setContent(String.format("%s :[\u901a\u77e5:%s]", myIdentityInfo.getDisplayName(),messageInfo.getContent()));
				} else {
					messageInfo.setContent(String.format("[\u901a\u77e5:%s]", messageInfo.getContent()));
				}
				// The user id is set before save, so the stored row carries it.
				messageInfo.setCurrentUserId(PreferencesUtil.getMyId());
    			MingxinpianApp.dbUtils.save(messageInfo);
    			Notification noti = new NormalNotificationBuilder(context).setMessage(messageInfo.getContent()).create();
        		ApplicationUtil.getNotificationService().notify(7, noti);
			} else if (2 == messageInfo.getType()) {
				if (myIdentityInfo != null) {
					messageInfo.setContent(String.format("%s:[\u5206\u4eab\u6d3b\u52a8:%s]", myIdentityInfo.getDisplayName(),messageInfo.getContent()));
				} else {
					messageInfo.setContent(String.format("[\u5206\u4eab\u6d3b\u52a8:%s]", messageInfo.getContent()));
				}
				messageInfo.setCurrentUserId(PreferencesUtil.getMyId());
    			MingxinpianApp.dbUtils.save(messageInfo);
    			Notification noti = new ShareNotificationBuilder(context).setMessage(messageInfo.getContent()).create();
        		ApplicationUtil.getNotificationService().notify(6, noti);
			} else if (5 == messageInfo.getType()) {

			} else if (1 == messageInfo.getType()) {
				if (myIdentityInfo != null) {
					messageInfo.setContent(String.format("%s:[\u5206\u4eab\u540d\u7247:%s]", myIdentityInfo.getDisplayName(),messageInfo.getContent()));
				} else {
					messageInfo.setContent(String.format("[\u5206\u4eab\u540d\u7247:%s]", messageInfo.getContent()));
				}
				messageInfo.setCurrentUserId(PreferencesUtil.getMyId());
    			MingxinpianApp.dbUtils.save(messageInfo);
    			Notification noti = new ShareNotificationBuilder(context).setMessage(messageInfo.getContent()).create();
        		ApplicationUtil.getNotificationService().notify(6, noti);
			} else if (4 == messageInfo.getType()) {
			
			} else if (6 == messageInfo.getType()) {
				if (myIdentityInfo != null) {
					messageInfo.setContent(String.format("%s:[\u6295\u7968:%s]", myIdentityInfo.getDisplayName(),messageInfo.getContent()));
				} else {
					messageInfo.setContent(String.format("[\u6295\u7968:%s]", messageInfo.getContent()));
				}
				messageInfo.setCurrentUserId(PreferencesUtil.getMyId());
    			MingxinpianApp.dbUtils.save(messageInfo);
    			Notification noti = new NoticeVoteBuilder(context).setMessage(messageInfo.getContent()).create();
        		ApplicationUtil.getNotificationService().notify(8, noti);
			}
			
			// Managers run after the type handling, so for types 1, 2, 3 and 6 they see the
			// rewritten content and the user id already set.
			if (managerLists != null) {
				for (MessageManager manager : managerLists) {
					if (manager != null) {						
						manager.receiver(messageInfo);
					}
				}
			}
		}
	}
	
	/**
	 * Calls the int overload receiver(type) on each non-null manager and passes the type through
	 * unchecked.
	 */
	public void updateRead(int type) {
		if (managerLists != null) {
			for (MessageManager manager : managerLists) {
				if (manager != null) {						
					manager.receiver(type);
				}
			}
		}
	}
	
}
