/*
 * Builds a sign-in notification for a beacon. setMessage stores the beacon MAC address and
 * optional text, the text falls back to a localized default, and the intent opens SignInfoActivity
 * with the MAC address as an extra.
 */
package com.renrato.android.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.group.activity.SignInfoActivity;

public class IBeaconSignNotificationBuilder extends SystemNotificationBuilderBase {

    private String ibeaconMac;
    private String content;

    public IBeaconSignNotificationBuilder(Context context) {
        super(context);
    }

    public IBeaconSignNotificationBuilder(Context ctx, String contextText) {
        super(ctx, contextText);
    }

    /**
     * Either argument may be null: a null MAC address is still put into the intent, and null
     * content triggers the fallback text.
     */
    public IBeaconSignNotificationBuilder setMessage(String ibeaconMac, String content) {
        this.ibeaconMac = ibeaconMac;
        this.content = content;
        return this;
    }

    @Override
    protected String getContentTitle() {
        return MingxinpianApp.getLocalization().getLanguage("ibeacon_by_notification_title");
    }

    // ibeacon_by_notification_content
    @Override
    protected String getContentText() {
        // TextUtils.isEmpty is true for both null and "", so either one yields the localized
        // default.
        if (!TextUtils.isEmpty(content)) {
            return content;
        } else {
            return MingxinpianApp.getLocalization().getLanguage("ibeacon_by_notification_content");
        }
    }

    /**
     * Returns null when no context is available, so callers of getIntent must allow for that.
     * FLAG_ACTIVITY_NEW_TASK is needed because Android refuses to start an activity from a
     * non-Activity context without it.
     */
    @Override
    protected Intent getIntent() {
        Intent intent = null;
        if (getContext() != null) {
            intent = new Intent(this.getContext(), SignInfoActivity.class);
            intent.putExtra("ibeaconMac", ibeaconMac);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

}
