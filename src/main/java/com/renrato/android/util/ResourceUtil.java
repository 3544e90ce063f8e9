/*
 * Each lookup asks the application instance for its Resources on every call. An id that the
 * resources lack makes the Resources call throw NotFoundException.
 */
package com.renrato.android.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.renrato.android.application.MingxinpianApp;

/**
 * The app's resources, reached without a Context at hand.
 */
public class ResourceUtil {

	public static Resources getResources() {
		return MingxinpianApp.getInstance().getResources();
	}

	public static String getString(int id) {
		return getResources().getString(id);
	}

	public static String[] getStringArray(int id) {
		return getResources().getStringArray(id);
	}

	public static int getColor(int id) {
		return getResources().getColor(id);
	}

	public static Drawable getDrawable(int id) {
		return getResources().getDrawable(id);
	}
}
