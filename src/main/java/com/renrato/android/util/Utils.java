package com.renrato.android.util;

import android.os.Build;

import java.util.List;

public class Utils {

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Before Froyo, reusing a kept-alive HttpURLConnection could hand back a broken stream, so
	 * keep-alive is turned off there.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}
