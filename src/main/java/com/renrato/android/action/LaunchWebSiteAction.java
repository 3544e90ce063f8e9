package com.renrato.android.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renrato.android.util.WidgetUtil;
import com.renrato.error.PlainException;

public class LaunchWebSiteAction extends ActionBase {

	private String url;

	public LaunchWebSiteAction(Context context, String url) {
		super(context);
		this.url = url;
	}

	/**
	 * Opens the url in the browser. A device without a browser gets a toast instead of an
	 * exception.
	 */
	public void launch() {
		try {
			Uri uri = Uri.parse(url);
			Intent site = new Intent(Intent.ACTION_VIEW, uri);
			getContext().startActivity(site);
		} catch (ActivityNotFoundException e) {
			WidgetUtil.ToastException(getContext(), new PlainException(e));
		}
	}
}
