/*
 * Sends edited work info to the service provider and keeps the object it returns.
 * getUserWorkInfo() gives the caller's input before the run and the returned result after it; if
 * the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserWorkInfo;

public class UpdateWorkInfoTask extends BaseBusyTask<Context>{

	private UserWorkInfo mUserWorkInfo;
	
	public UpdateWorkInfoTask(Activity context,UserWorkInfo userWorkInfo,String waitText) {
		super(context,waitText);	
		mUserWorkInfo = userWorkInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserWorkInfo = MingxinpianApp.getServiceProvider().updateUserWorkInfo(mUserWorkInfo);
	}
	
	public UserWorkInfo getUserWorkInfo(){
		return mUserWorkInfo;
	}
}
