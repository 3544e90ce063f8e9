/*
 * Deletes one user skill record by ID through the service provider in the background, with a busy
 * dialog while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.ResponseInfo;

public class DeleteSkillInfoTask extends BaseBusyTask<Context> {
	private int mID = 0;
    private ResponseInfo mResponseInfo = null;
	
	public DeleteSkillInfoTask(Activity context, int iID, String message) {
		super(context, message);
		mID = iID;
	}

	@Override
	protected void onExecute() throws BaseException {
       mResponseInfo = MingxinpianApp.getServiceProvider().deleteUserSkillInfo(mID);
    }
	
	/**
	 * Null until the delete returns; a failed call leaves it null.
	 */
	public ResponseInfo getResponse(){
	    return mResponseInfo;
	}
}
