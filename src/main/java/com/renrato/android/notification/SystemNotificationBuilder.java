/*
 * Contract for objects that produce a ready Android Notification through create.
 */
package com.renrato.android.notification;

import android.app.Notification;

public interface SystemNotificationBuilder {

	public Notification create();

}
