/*
 * Builds a notification whose body is chosen by a string type code among three localized texts.
 * Tapping opens MainActivity with "notifity" set to 2.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class CommentNotificationBuilder extends SystemNotificationBuilderBase {
	private String type;
	private String speakId;

	public CommentNotificationBuilder(Context context) {
		super(context);
	}

	public CommentNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	/**
	 * Both values are kept as given; type is matched later as the strings "1", "2" or "3".
	 */
	public CommentNotificationBuilder setMessage(String type,String id) {
		this.type = type;
		this.speakId = id;
		return this;
	}
	
	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("plot_comment_message_title");
	}
	
	@Override
	protected String getContentText() {
		// Calling equals on the literal keeps a null type from throwing. Any code other than "1",
		// "2" or "3", null included, leaves the text as the empty string.
		String text = "";
		if ("1".equals(type)) {
			text = MingxinpianApp.getLocalization().getLanguage("plot_comment_message_content");
		} else if ("2".equals(type)) {
			text = MingxinpianApp.getLocalization().getLanguage("plot_prise_message_content");
		}else if ("3".equals(type)) {
			text = MingxinpianApp.getLocalization().getLanguage("plot_about_comment_message_content");
		}
		return text;
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(), MainActivity.class);
		intent.putExtra("notifity", 2);
		return intent;
	}
}
