/*
 * Template for notifications. create asks the subclass for an Intent and, if one is given, fills a
 * Notification from overridable hooks for icon, ticker, title, text and flags, then wraps the
 * intent in a PendingIntent for taps. Subclasses must supply getIntent and may override the other
 * hooks; the ticker follows getContentText unless overridden.
 */
package com.renrato.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.ContextProvider;
import com.renrato.android.util.PreferencesUtil;

public abstract class SystemNotificationBuilderBase implements
		SystemNotificationBuilder, ContextProvider {

	protected Context context;
	private CharSequence contentText;

	public SystemNotificationBuilderBase(Context context,
			CharSequence contentText) {
		this.context = context;
		this.contentText = contentText;
	}

	public SystemNotificationBuilderBase(Context context) {
		this(context, null);
	}

	/**
	 * Resolves the string resource at once, so the context must already be usable when the builder
	 * is constructed.
	 */
	public SystemNotificationBuilderBase(Context context, int contentTextId) {
		this(context, context.getString(contentTextId));
	}

	protected String getContentTitle() {
		return MingxinpianApp.getLocalization().getLanguage("noti_system");
	}

	protected CharSequence getContentText() {
		return contentText;
	}

	protected int getIcon() {
		return R.drawable.by_share_card;
	}

	protected int getFlags() {
		return Notification.FLAG_AUTO_CANCEL;
	}

	protected CharSequence getTickerText() {
		return getContentText();
	}

	protected abstract Intent getIntent();

	/**
	 * Returns null when getIntent returns null, so callers must check the result before posting
	 * it.
	 */
	public Notification create() {
		Intent intent = getIntent();
		Notification notification = null;
		if (intent != null) {
			notification = new Notification();
			notification.icon = getIcon();
			notification.tickerText = getTickerText();
			// Sound is added only when the voice preference is on; otherwise defaults stays 0.
			if (PreferencesUtil.getVoiceOnOff()) {
				notification.defaults = Notification.DEFAULT_SOUND;
			}
			notification.flags = getFlags();
			// The intent's hash code serves as the request code, and FLAG_CANCEL_CURRENT cancels
			// any existing matching PendingIntent before the new one is made.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					intent.hashCode(), intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, getContentTitle(),
					getContentText(), contentIntent);
		}
		return notification;
	}

	public Context getContext() {
		return context;
	}

}
