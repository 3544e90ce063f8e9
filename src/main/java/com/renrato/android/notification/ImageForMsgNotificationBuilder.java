/*
 * Builds the notification for an image private message: a fixed localized title and text, and a
 * tap target of ConversationActivity with no extras.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.ConversationActivity;
import com.renrato.android.application.MingxinpianApp;

public class ImageForMsgNotificationBuilder extends SystemNotificationBuilderBase {

	public ImageForMsgNotificationBuilder(Context context) {
		super(context);
	}

	public ImageForMsgNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage(
				"noti_private_message");
	}

	@Override
	protected String getContentText() {
		// The localized string is used as a format with no arguments, so it may contain only %%
		// and no other specifiers.
		return String.format(MingxinpianApp.getLocalization().getLanguage(
				"noti_private_message_image_format"));
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(),
				ConversationActivity.class);
		return intent;
	}

}
