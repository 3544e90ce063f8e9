/*
 * Builds the vote notification that MessageModel posts under id 8. The text is the string given to
 * setMessage unchanged, and tapping opens MainActivity with "notifity" set to 0.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class NoticeVoteBuilder extends SystemNotificationBuilderBase {
	private String content;
	
	public NoticeVoteBuilder(Context context) {
		super(context);
	}

	public NoticeVoteBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	public NoticeVoteBuilder setMessage(String content) {
		this.content = content;
		return this;
	}
	
	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("vote_notification_title");
	}
	

	@Override
	protected String getContentText() {
		// Returns null if setMessage was never called.
		return content;
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(), MainActivity.class);
		intent.putExtra("notifity", 0);
		return intent;
	}
}
