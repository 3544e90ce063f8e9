/*
 * Stops the app's notification service when run; the given context is kept in mContext and also
 * handed to the base task.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;

public class StopServiceTask extends BaseTask<Context> {
	private Context mContext;

	public StopServiceTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void onExecute() throws BaseException {
		MingxinpianApp.getNotificationManager().stopNotificationService();
	}
}
