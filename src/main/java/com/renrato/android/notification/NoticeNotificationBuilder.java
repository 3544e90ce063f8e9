/*
 * Builds a system notification naming the identity set by setUserIdentity inside a localized
 * pattern. Tapping opens CollectActivity.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;

import com.renrato.android.CollectActivity;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.type.IdentityInfo;

public class NoticeNotificationBuilder extends SystemNotificationBuilderBase {
	private IdentityInfo identityInfo;
	
	public NoticeNotificationBuilder(Context context) {
		super(context);
	}

	public NoticeNotificationBuilder(Context ctx, String contextText) {
		super(ctx, contextText);
	}

	/**
	 * Must be called before the text is built, since getContentText dereferences identityInfo
	 * without a null check.
	 */
	public NoticeNotificationBuilder setUserIdentity(IdentityInfo identityInfo) {
		this.identityInfo = identityInfo;
		return this;
	
	}

	@Override
	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("system_noti");
	}
	

	@Override
	protected CharSequence getContentText() {
		// The display name fills the single placeholder of the localized pattern.
		return String.format(
				MingxinpianApp.getLocalization().getLanguage("collect_by_format"),
				identityInfo.getDisplayName());
	}

	@Override
	protected Intent getIntent() {
		Intent intent = new Intent(this.getContext(), CollectActivity.class);
		return intent;
	}

}
