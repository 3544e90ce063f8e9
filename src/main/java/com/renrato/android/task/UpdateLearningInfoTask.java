/*
 * Sends edited learning info to the service provider and replaces the held object with the one it
 * returns. getUserLearningInfo() gives the caller's input before the run and the result after it;
 * if the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserLearningInfo;

public class UpdateLearningInfoTask extends BaseBusyTask<Context>{

	private UserLearningInfo mUserLearningInfo;
	
	public UpdateLearningInfoTask(Activity context,UserLearningInfo userLearningInfo,String waitText) {
		super(context,waitText);	
		mUserLearningInfo = userLearningInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserLearningInfo = MingxinpianApp.getServiceProvider().updateUserLearningInfo(mUserLearningInfo);
	}
	
	public UserLearningInfo getUserLearningInfo(){
		return mUserLearningInfo;
	}
}
