/*
 * Builds a general notification whose text is exactly the string given to setMessage; MessageModel
 * uses it for type 3 messages. Tapping opens MainActivity with "notifity" set to 0.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class NormalNotificationBuilder extends SystemNotificationBuilderBase {
	private String content;

	public NormalNotificationBuilder(Context context) {
		super(context);
	}

	public NormalNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	public NormalNotificationBuilder setMessage(String content) {
		this.content = content;
		return this;
	}
	
	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("notification_title");
	}
	

	@Override
	protected String getContentText() {
		// The stored text is returned unchanged, so a null from setMessage or no call at all gives
		// a null text.
		return content;
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(), MainActivity.class);
		intent.putExtra("notifity", 0);
		return intent;
	}
}
