/*
 * Adds one user learning record through the service provider in the background, showing the busy
 * dialog for the given message meanwhile.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserLearningInfo;

public class AddLearningInfoTask extends BaseBusyTask<Context> {
	private UserLearningInfo mUserLearningInfo;

	public AddLearningInfoTask(Activity context, UserLearningInfo userLearningInfo, String message) {
		super(context, message);
		mUserLearningInfo = userLearningInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		// The provider's result overwrites the field only if the call returns, so after a failure
		// the getter still gives the caller's record.
		mUserLearningInfo = MingxinpianApp.getServiceProvider().addUserLearningInfo(mUserLearningInfo);
	}

    public UserLearningInfo getUserLearningInfo(){
        return mUserLearningInfo;
    }
}
