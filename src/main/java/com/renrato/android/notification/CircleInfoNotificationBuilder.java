/*
 * Builds a circle notification whose text is the localized "collect_by_notification_content"
 * pattern filled with a user name stored by setMessage. Tapping opens MainActivity with extra
 * "notifity" set to 2.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class CircleInfoNotificationBuilder extends SystemNotificationBuilderBase {
	private String userName;

	public CircleInfoNotificationBuilder(Context context) {
		super(context);
	}

	public CircleInfoNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("circle_notification_title");
	}
	
	/**
	 * Stores the raw name; formatting waits until getContentText, so the last call before the text
	 * is read wins.
	 */
	public CircleInfoNotificationBuilder setMessage(String userName) {
		this.userName = userName;
		return this;
	}

	@Override
	protected String getContentText() {
		// With no setMessage call userName is null, and %s renders it as the text "null".
		return String.format(MingxinpianApp.getLocalization().getLanguage("collect_by_notification_content"), userName);
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(), MainActivity.class);
		intent.putExtra("notifity", 2);
		return intent;
	}
}
