/*
 * Builds the notification shown for a share. The base class's create turns it into a Notification
 * whose title is the localized share_notification_title and whose text and ticker are the message
 * given to setMessage. Tapping it opens MainActivity with a notifity extra of 0.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class ShareNotificationBuilder extends SystemNotificationBuilderBase {
	
	private String content;

	public ShareNotificationBuilder(Context ctx) {
		super(ctx);
	}

	public ShareNotificationBuilder(Context ctx, String text) {
		super(ctx, text);
	}
	
	public ShareNotificationBuilder setMessage(String content){
		this.content = content;
		return this;
	}
	
	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("share_notification_title");
	}
	
	@Override
	protected String getContentText() {
		return content;
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(getContext(), MainActivity.class);
		intent.putExtra("notifity", 0);
		return intent;
	}
	
	
}
