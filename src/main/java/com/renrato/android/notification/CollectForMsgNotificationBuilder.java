/*
 * Builds a notification whose text is prepared when a setter is called rather than when the text
 * is read. Two setters write the same field, so the last one called decides the text. Tapping
 * opens MainActivity with "notifity" set to 2.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.MainActivity;

public class CollectForMsgNotificationBuilder extends  SystemNotificationBuilderBase{
	
	private String userName;

	public CollectForMsgNotificationBuilder(Context context) {
		super(context);
	}
	public CollectForMsgNotificationBuilder(Context ctx, String contextText) {
        super(ctx, contextText);
    }
	
	/**
	 * Formats at once, so the field holds finished text and not a name despite its own name.
	 */
	public CollectForMsgNotificationBuilder setMessage(String userName) {
		this.userName = String.format(MingxinpianApp.getLocalization().getLanguage("collect_by_notification_content"),userName) ;
		return this;
	}
	
	/**
	 * A non-empty circleTitle is used verbatim. Otherwise title is formatted into the collect
	 * pattern; for example ("", "Bo") yields that pattern filled with "Bo", and a null circleTitle
	 * behaves the same as "".
	 */
	public CollectForMsgNotificationBuilder setCircleMessage(String circleTitle,String title) {
		if (!TextUtils.isEmpty(circleTitle)) {
			this.userName = circleTitle;
		} else {
			this.userName = String.format(MingxinpianApp.getLocalization().getLanguage("collect_by_notification_content"),title) ;
		}
		return this;
	}

	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("collect_by_notification_title");
	}

	@Override
	protected String getContentText() {
		// Returns null if neither setter was called.
		return userName;
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(),
				MainActivity.class);
		intent.putExtra("notifity", 2);
		return intent;
	}

}
