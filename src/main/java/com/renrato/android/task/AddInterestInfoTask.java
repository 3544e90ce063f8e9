/*
 * Adds one user interest record through the application's service provider on a background thread,
 * with the busy dialog shown while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserInterestInfo;

/**
 * 添加心愿
 *
 */
public class AddInterestInfoTask extends BaseBusyTask<Context> {
	private UserInterestInfo mUserInterestInfo;

	public AddInterestInfoTask(Activity context, UserInterestInfo userInterestInfo, String message) {
		super(context, message);
		mUserInterestInfo = userInterestInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		// On success the returned record replaces the one passed in; if an exception is thrown,
		// the original is kept.
		mUserInterestInfo = MingxinpianApp.getServiceProvider().addUserInterestInfo(mUserInterestInfo);
	}

    public UserInterestInfo getUserInterestInfo(){
        return mUserInterestInfo;
    }
}
