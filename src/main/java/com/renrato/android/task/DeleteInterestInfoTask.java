/*
 * Deletes one user interest record by its integer ID through the service provider in the
 * background, with a busy dialog while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.ResponseInfo;

/**
 * 删除心愿
 *
 */
public class DeleteInterestInfoTask extends BaseBusyTask<Context> {
	private int mID = 0;
    private ResponseInfo mResponseInfo = null;
	
	public DeleteInterestInfoTask(Activity context, int iID, String message) {
		super(context, message);
		mID = iID;
	}

	@Override
	protected void onExecute() throws BaseException {
       mResponseInfo = MingxinpianApp.getServiceProvider().deleteUserInterestInfo(mID);
    }
	
	/**
	 * Null until the delete call returns, and still null if it threw.
	 */
	public ResponseInfo getResponse(){
	    return mResponseInfo;
	}
}
