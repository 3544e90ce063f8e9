/*
 * Deletes one user learning record by ID through the service provider off the main thread, showing
 * a busy dialog meanwhile.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.ResponseInfo;

public class DeleteLearningInfoTask extends BaseBusyTask<Context> {
	private int mID = 0;
    private ResponseInfo mResponseInfo = null;
	
	public DeleteLearningInfoTask(Activity context, int iID, String message) {
		super(context, message);
		mID = iID;
	}

	@Override
	protected void onExecute() throws BaseException {
       mResponseInfo = MingxinpianApp.getServiceProvider().deleteUserLearningInfo(mID);
    }
	
	/**
	 * Holds the provider's response; stays null before success or after a failure.
	 */
	public ResponseInfo getResponse(){
	    return mResponseInfo;
	}
}
