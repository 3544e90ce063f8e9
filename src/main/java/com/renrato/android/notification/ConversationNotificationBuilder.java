/*
 * Builds the private-message notification. The message body is set by setMessage, placed into a
 * localized format and passed through FileUtil.strToImage, and tapping opens ConversationActivity.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.ConversationActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.FileUtil;

public class ConversationNotificationBuilder extends  SystemNotificationBuilderBase{
	private String messageBody;
	public ConversationNotificationBuilder(Context context) {
		super(context);
	}

	public ConversationNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	public ConversationNotificationBuilder setMessage(String messageBody) {
		this.messageBody = messageBody;
		return this;
	}

	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("noti_private_message");
	}

	/**
	 * Returns CharSequence rather than String because the result comes from FileUtil.strToImage
	 * with the builder's context. A null messageBody is formatted as "null" before that call.
	 */
	@Override
	protected CharSequence getContentText() {
		return FileUtil.strToImage(String.format(MingxinpianApp.getLocalization().getLanguage("noti_private_message_format"),messageBody),getContext());
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(),
				ConversationActivity.class);
		return intent;
	}

}
