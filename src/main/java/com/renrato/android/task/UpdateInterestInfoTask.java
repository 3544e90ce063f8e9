/*
 * Sends edited interest info to the service provider and replaces the held object with the one it
 * returns. getUserInterestInfo() gives the caller's input before the run and the result after it;
 * if the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserInterestInfo;

public class UpdateInterestInfoTask extends BaseBusyTask<Context>{

	private UserInterestInfo mUserInterestInfo;
	
	public UpdateInterestInfoTask(Activity context,UserInterestInfo userInterestInfo,String waitText) {
		super(context,waitText);	
		mUserInterestInfo = userInterestInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserInterestInfo = MingxinpianApp.getServiceProvider().updateUserInterestInfo(mUserInterestInfo);
	}
	
	public UserInterestInfo getUserInterestInfo(){
		return mUserInterestInfo;
	}
}
