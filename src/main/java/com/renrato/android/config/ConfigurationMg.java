/*
 * Keeps the context it was built with, and builds notification server settings from whichever
 * resource config is current at the time of the request.
 */
package com.renrato.android.config;

import android.content.Context;

import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.ContextProvider;

public class ConfigurationMg implements ConfigurationIF, ContextProvider{

    /**
     * the application context
     */
    private Context context;

    /**
     * constructor
     * @param context
     *   the application context
     */
    public ConfigurationMg(Context context){
        this.context=context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public NotificationServerConfig getNotificationServerConfig() {
        // The current entry is read on every call, so a mode switch is picked up by the next call.
        // A mode must already be selected, because a null current config makes the getter calls
        // below throw.
        final ResourceConfigManager configManager = ApplicationUtil.getResourceConfigManager();
        final ResourceConfig currentConfig = configManager.getCurrentResourceConfig();

        return new NotificationServerConfig(currentConfig.getXmppServerHost(),
                currentConfig.getXmppServerPort(), currentConfig.getXmppServerDomain());
    }
}
