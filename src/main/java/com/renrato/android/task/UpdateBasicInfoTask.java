/*
 * Sends edited basic profile info to the service provider and keeps the object it returns.
 * getUserBasicInfo() gives the caller's input before the run and the returned result after it; if
 * the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserBasicInfo;

public class UpdateBasicInfoTask extends BaseBusyTask<Context>{

	private UserBasicInfo mUserBasicInfo;
	
	public UpdateBasicInfoTask(Activity context,UserBasicInfo userBasicInfo,String waitText) {
		super(context,waitText);	
		mUserBasicInfo = userBasicInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserBasicInfo = MingxinpianApp.getServiceProvider().updateUserBasicInfo(mUserBasicInfo);
	}
	
	public UserBasicInfo getUserBasicInfo(){
		return mUserBasicInfo;
	}
}
