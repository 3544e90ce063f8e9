/*
 * Opens the dialer prefilled from the stored phone string; if no activity can handle the dial
 * intent, the error is shown as a toast instead.
 */
package com.renrato.android.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renrato.android.util.WidgetUtil;
import com.renrato.error.PlainException;

public class CallAction extends PhoneAction {

	public CallAction(Context context, String phone) {
		super(context, phone);
	}

	public void launch() {
		try {
			Uri uri = Uri.parse(getPhone());
			// ACTION_DIAL only opens the dialer and does not place the call itself.
			Intent phone = new Intent(Intent.ACTION_DIAL, uri);
			getContext().startActivity(phone);
		} catch (ActivityNotFoundException e) {
			WidgetUtil.ToastException(getContext(), new PlainException(e));
		}
	}
}
