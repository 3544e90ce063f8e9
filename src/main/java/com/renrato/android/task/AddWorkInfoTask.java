/*
 * Adds one user work record through the service provider in the background, with a busy dialog
 * while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserWorkInfo;

public class AddWorkInfoTask extends BaseBusyTask<Context> {
	private UserWorkInfo mUserWorkInfo;

	public AddWorkInfoTask(Activity context, UserWorkInfo userWorkInfo, String message) {
		super(context, message);
		mUserWorkInfo = userWorkInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		// Overwrites the held record with the returned one, so read the getter after the task
		// finishes.
		mUserWorkInfo = MingxinpianApp.getServiceProvider().addUserWorkInfo(mUserWorkInfo);
	}

    public UserWorkInfo getUserWorkInfo(){
        return mUserWorkInfo;
    }
}
