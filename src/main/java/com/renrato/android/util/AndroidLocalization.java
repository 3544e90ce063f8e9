package com.renrato.android.util;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.location.Localization;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Localization over the app's string resources: a language key is the name of a string
 * resource, so the device language picks the text.
 */
public class AndroidLocalization implements Localization {

	private static AndroidLocalization instance;

	private Context context;

	private AndroidLocalization(Context context) {
		this.context = context;
	}

	public static synchronized AndroidLocalization getInstance(MingxinpianApp application) {
		if (instance == null) {
			instance = new AndroidLocalization(application);
		}
		return instance;
	}

	/**
	 * The string resource named languageID. A key with no resource comes back unchanged, so a
	 * missing text shows as its key.
	 */
	@Override
	public String getLanguage(String languageID) {
		int id = context.getResources().getIdentifier(languageID, "string",
				context.getPackageName());
		if (id == 0) {
			return languageID;
		}
		return context.getString(id);
	}

	/**
	 * timeStamp in milliseconds, shown as "yyyy-MM-dd".
	 */
	@Override
	public String getDate(long timeStamp) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeStamp));
	}

	/**
	 * timeStamp in milliseconds, shown as "HH:mm".
	 */
	@Override
	public String getTime(long timeStamp) {
		return new SimpleDateFormat("HH:mm").format(new Date(timeStamp));
	}
}
