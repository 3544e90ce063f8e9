/*
 * Builds the notification shown for an audio private message: a fixed localized title and text,
 * and a tap target of ConversationActivity.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.ConversationActivity;
import com.renrato.android.application.MingxinpianApp;

public class AudioForMsgNotificationBuilder extends  SystemNotificationBuilderBase{

	public AudioForMsgNotificationBuilder(Context context) {
		super(context);
	}
	public AudioForMsgNotificationBuilder(Context ctx, String contextText) {
        super(ctx, contextText);
    }

	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("noti_private_message");
	}

	@Override
	protected String getContentText() {
		// The localized string itself is the format with no arguments, so it may contain only %%
		// and no specifiers such as %s, which would throw MissingFormatArgumentException.
		return String.format(MingxinpianApp.getLocalization().getLanguage("noti_private_message_audio_format"));
	}

	@Override
	protected Intent getIntent() {
		// The intent carries no extras, so the target activity gets no hint of which conversation
		// to open.
		Intent intent = new Intent(this.getContext(),
				ConversationActivity.class);
		return intent;
	}

}
