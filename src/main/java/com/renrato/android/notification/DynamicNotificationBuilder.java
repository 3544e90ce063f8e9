/*
 * Builds a notification whose text fills a localized pattern with the name given to setMessage,
 * under the same title key as the comment notification. Tapping opens MainActivity with "notifity"
 * set to 2.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class DynamicNotificationBuilder extends SystemNotificationBuilderBase {
	private String name;

	public DynamicNotificationBuilder(Context context) {
		super(context);
	}

	public DynamicNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	public DynamicNotificationBuilder setMessage(String name) {
		this.name = name;
		return this;
	}
	
	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("plot_comment_message_title");
	}
	

	@Override
	protected String getContentText() {
		// With no setMessage call the name is null and appears as "null" in the text.
		return String.format(MingxinpianApp.getLocalization().getLanguage("plot_dynamic_message_content"),name);
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(), MainActivity.class);
		intent.putExtra("notifity", 2);
		return intent;
	}
}
