package com.renrato.android.util;

import android.app.Activity;
import android.content.Intent;

import com.renrato.android.SettingsActivity;
import com.renrato.android.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are alive, in the order they were added, so a whole set of screens
 * can be closed at once (logout, exit, after registering). Activities add themselves in onCreate
 * and remove themselves in onDestroy.
 */
public class ActivityUtil {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * The activity added last that is still alive, or null when there is none.
	 */
	public static synchronized Activity getLastActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	public static void startActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	/**
	 * Finishes every activity, the main screen too; used when the app is quit.
	 */
	public static synchronized void exitAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	/**
	 * Finishes every activity but the main screen, which stays to show what comes next (MainActivity
	 * calls this as it opens, and the forced logout shows its dialog there).
	 */
	public static synchronized void removeAllActivity() {
		finishAllBut(MainActivity.class);
	}

	/**
	 * Finishes every activity but the main screen; called as the main screen is opened after
	 * registering or the first card.
	 */
	public static synchronized void removeNotMainActivity() {
		finishAllBut(MainActivity.class);
	}

	/**
	 * Finishes every activity but the settings screen, which opens the login screen and then
	 * finishes itself.
	 */
	public static synchronized void removeNotSettingActivity() {
		finishAllBut(SettingsActivity.class);
	}

	/**
	 * Finishes every activity of the class with this name.
	 */
	public static synchronized void removeOneActivity(String className) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.getClass().getName().equals(className)) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}

	/**
	 * Activities of the kept class stay, and so do the pages embedded in one (the tabs of the main
	 * screen): finishing an embedded page would finish the screen holding it.
	 */
	private static void finishAllBut(Class<? extends Activity> kept) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (kept.isInstance(activity) || kept.isInstance(activity.getParent())) {
				continue;
			}
			activity.finish();
			activities.remove(activity);
		}
	}
}
