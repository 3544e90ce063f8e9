/*
 * Adds one user place record through the service provider off the main thread, with a busy dialog
 * while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserPlaceInfo;

public class AddPlaceInfoTask extends BaseBusyTask<Context> {
	private UserPlaceInfo mUserPlaceInfo;

	public AddPlaceInfoTask(Activity context, UserPlaceInfo userPlaceInfo, String message) {
		super(context, message);
		mUserPlaceInfo = userPlaceInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		// Replaces the held record with the provider's returned one; a thrown exception leaves the
		// caller's record in place.
		mUserPlaceInfo = MingxinpianApp.getServiceProvider().addUserPlaceInfo(mUserPlaceInfo);
	}

    public UserPlaceInfo getUserPlaceInfo(){
        return mUserPlaceInfo;
    }
}
