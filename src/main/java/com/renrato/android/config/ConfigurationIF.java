/*
 * Declares a single method that supplies the notification server settings.
 */
package com.renrato.android.config;

public interface ConfigurationIF {
    NotificationServerConfig getNotificationServerConfig();
}
