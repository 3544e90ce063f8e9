/*
 * Sends edited skill info to the service provider and keeps the object it returns.
 * getUserPlaceInfo() here gives the caller's skill input before the run and the returned result
 * after it; if the call throws a BaseException, the input stays.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserSkillInfo;

public class UpdateSkillInfoTask extends BaseBusyTask<Context>{

	private UserSkillInfo mUserSkillInfo;
	
	public UpdateSkillInfoTask(Activity context,UserSkillInfo UserSkillInfo,String waitText) {
		super(context,waitText);	
		mUserSkillInfo = UserSkillInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserSkillInfo = MingxinpianApp.getServiceProvider().updateUserSkillInfo(mUserSkillInfo);
	}
	
	public UserSkillInfo getUserPlaceInfo(){
		return mUserSkillInfo;
	}
}
