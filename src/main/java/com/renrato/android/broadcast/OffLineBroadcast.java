/*
 * Handles the app's own offline broadcast by telling the user the account was signed in elsewhere
 * and then calling the app's exit routine.
 */
package com.renrato.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.WidgetUtil;

public class OffLineBroadcast extends BroadcastReceiver {

	public static final String ACTION = "com.renrato.offline";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (ACTION.equals(intent.getAction())) {
			WidgetUtil.ToastMessage(context, "你的账号在其它地方登录，请重新登录。");
			MingxinpianApp.exit(context, true);
		}

	}

}
