/*
 * Sends edited contact info to the service provider and keeps the object it returns.
 * getUserContactInfo() gives the caller's input before the run and the returned result after it;
 * if the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserContactInfo;

public class UpdateContactInfoTask extends BaseBusyTask<Context>{

	private UserContactInfo mUserContactInfo;
	
	public UpdateContactInfoTask(Activity context,UserContactInfo userContactInfo,String waitText) {
		super(context,waitText);	
		mUserContactInfo = userContactInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserContactInfo = MingxinpianApp.getServiceProvider().updateUserContactInfo(mUserContactInfo);
	}
	
	public UserContactInfo getUserContactInfo(){
		return mUserContactInfo;
	}
}
