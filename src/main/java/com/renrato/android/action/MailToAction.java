package com.renrato.android.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renrato.android.util.WidgetUtil;
import com.renrato.error.PlainException;

public class MailToAction extends ActionBase {

	private String mailTo;

	/**
	 * @param mailTo
	 *            a "mailto:" URL, as a web page links it
	 */
	public MailToAction(Context context, String mailTo) {
		super(context);
		this.mailTo = mailTo;
	}

	/**
	 * Opens the mail app with the mailto URL. A device without a mail app gets a toast instead of
	 * an exception.
	 */
	public void launch() {
		try {
			Uri uri = Uri.parse(mailTo);
			Intent mail = new Intent(Intent.ACTION_SENDTO, uri);
			getContext().startActivity(mail);
		} catch (ActivityNotFoundException e) {
			WidgetUtil.ToastException(getContext(), new PlainException(e));
		}
	}
}
