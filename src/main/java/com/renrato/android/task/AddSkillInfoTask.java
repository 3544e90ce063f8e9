/*
 * Adds one user skill record through the service provider in the background, with a busy dialog
 * while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserSkillInfo;

public class AddSkillInfoTask extends BaseBusyTask<Context> {
	private UserSkillInfo mUserSkillInfo;

	public AddSkillInfoTask(Activity context, UserSkillInfo userSkillInfo, String message) {
		super(context, message);
		mUserSkillInfo = userSkillInfo;
	}

	@Override
	protected void onExecute() throws BaseException {
		mUserSkillInfo = MingxinpianApp.getServiceProvider().addUserSkillInfo(mUserSkillInfo);
	}

    /**
     * Returns the skill record held by this task: the provider's result after success, and the
     * caller's record otherwise.
     */
    public UserSkillInfo getUserPlaceInfo(){
        return mUserSkillInfo;
    }
}
