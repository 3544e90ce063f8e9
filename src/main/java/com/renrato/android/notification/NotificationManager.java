/*
 * Starts and stops NotificationService through one explicit intent built from the context given to
 * the constructor, and exposes that context through ContextProvider. Both methods are synchronized
 * on the instance, so a start and a stop on the same manager never interleave.
 */
package com.renrato.android.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.renrato.android.NotificationService;
import com.renrato.android.util.ContextProvider;

public class NotificationManager implements ContextProvider {

    private Context context;

    private Intent serviceIntent;

    public NotificationManager(final Context context) {
        this.context = context;
        // Built once and reused, so start and stop always target the same service component.
        serviceIntent = new Intent(context, NotificationService.class);
    }

    /**
     * Starts the notification service.
     */
    public synchronized boolean startNotificationService() {
        // The result of startService is ignored, so this method reports true whether or not the
        // service actually started.
        context.startService(serviceIntent);
        return true;
    }

    /**
     * Stops the notification service.
     */
    public synchronized boolean stopNotificationService() {
        boolean result = false;
        try {
            // stopService returns true only if a matching running service was stopped. Any
            // exception is logged under the "xmpp" tag and reported as false.
            result = context.stopService(serviceIntent);
        } catch (Exception e) {
            Log.d("xmpp", "service unbind: ", e);
            result = false;
        }
        return result;
    }

    class NotificationServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        public void onServiceDisconnected(ComponentName name) {

        }
    }

    public Context getContext() {
        return context;
    }

}
