/*
 * Sends edited place info to the service provider and keeps the object it returns.
 * getUserPlaceInfo() gives the caller's input before the run and the returned result after it; if
 * the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserPlaceInfo;

public class UpdatePlaceInfoTask extends BaseBusyTask<Context>{

	private UserPlaceInfo mUserPlaceInfo;
	
	public UpdatePlaceInfoTask(Activity context,UserPlaceInfo userPlaceInfo,String waitText) {
		super(context,waitText);	
		mUserPlaceInfo = userPlaceInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserPlaceInfo = MingxinpianApp.getServiceProvider().updateUserPlaceInfo(mUserPlaceInfo);
	}
	
	public UserPlaceInfo getUserPlaceInfo(){
		return mUserPlaceInfo;
	}
}
