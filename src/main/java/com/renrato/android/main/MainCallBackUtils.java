/*
 * Static registry of MainListener objects: backCircle calls backCircle on each registered
 * listener, and the HashSet ignores a listener added twice. MainActivity adds itself on create and
 * removes itself on destroy, so the set does not keep it after destruction.
 */
package com.renrato.android.main;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MainCallBackUtils {
	private static MainCallBackUtils listener = new MainCallBackUtils();
	private static Set<MainListener> mainListeners = new HashSet<MainListener>();

	private MainCallBackUtils() {
	}

	public static MainCallBackUtils getInstance() {
		return listener;
	}

	public static void addMainListener(MainListener listener) {
		mainListeners.add(listener);
	}

	public static void removeMainListener(MainListener listener) {
		mainListeners.remove(listener);
	}

	public static void backCircle() {
		if (mainListeners != null && !mainListeners.isEmpty()) {
			Iterator<MainListener> iterator = mainListeners.iterator();
			while (iterator.hasNext()) {
				MainListener messageReceiver = iterator.next();
				messageReceiver.backCircle();
			}
		}
	}
	public interface MainListener {
		public void backCircle();
	}
}
