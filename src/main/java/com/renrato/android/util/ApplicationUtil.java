package com.renrato.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.config.ResourceConfigManager;
import com.renrato.android.dynamic.moble.DynamicManager;

import java.util.Locale;

/**
 * App-wide facts: the build's mode and version, the current server settings and the session.
 */
public class ApplicationUtil {

	/**
	 * The app runs in its release mode: the login screen offers no debug/release server switch.
	 */
	public static final boolean ISRELASE = true;

	public static ResourceConfigManager getResourceConfigManager() {
		return MingxinpianApp.getInstance().getResourceConfigManager();
	}

	/**
	 * The API server of the current mode.
	 */
	public static String getDomain() {
		return getResourceConfigManager().getCurrentResourceConfig().getApiServerUrl();
	}

	/**
	 * The XMPP account name of a user: its id, "@" and the XMPP domain of the current mode.
	 */
	public static String getXmppConnectionUserName(int userId) {
		return userId + "@"
				+ getResourceConfigManager().getCurrentResourceConfig().getXmppServerDomain();
	}

	public static String getUserAgent() {
		return "Mingxp/" + getVersionName() + " (Linux; U; Android " + Build.VERSION.RELEASE
				+ "; " + Build.MODEL + ")";
	}

	/**
	 * The installed versionName, or "" when it cannot be read.
	 */
	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info != null && info.versionName != null ? info.versionName : "";
	}

	/**
	 * The installed versionCode, or 0 when it cannot be read. The update check compares it with
	 * the server's patch_level.
	 */
	public static int getVersion() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	private static PackageInfo getPackageInfo() {
		Context context = MingxinpianApp.getInstance();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The device language as an Accept-Language value, e.g. "zh-CN".
	 */
	public static String getCurrentLocale() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		return country == null || country.length() == 0 ? locale.getLanguage()
				: locale.getLanguage() + "-" + country;
	}

	public static android.app.NotificationManager getNotificationService() {
		return (android.app.NotificationManager) MingxinpianApp.getInstance().getSystemService(
				Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Forgets the signed-in user: the stored id, token and password, and the identities the feed
	 * has cached as the user's.
	 */
	public static void clear() {
		PreferencesUtil.clearMyInfo();
		DynamicManager.getInstance().clearIndetityData();
	}
}
