/*
 * Deletes one user place record by ID through the service provider in the background, with a busy
 * dialog while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.ResponseInfo;

public class DeletePlaceInfoTask extends BaseBusyTask<Context> {
	private int mID = 0;
    private ResponseInfo mResponseInfo = null;
	
	public DeletePlaceInfoTask(Activity context, int iID, String message) {
		super(context, message);
		mID = iID;
	}

	@Override
	protected void onExecute() throws BaseException {
       // The response is only stored when the call returns normally.
       mResponseInfo = MingxinpianApp.getServiceProvider().deleteUserPlaceInfo(mID);
    }
	
	public ResponseInfo getResponse(){
	    return mResponseInfo;
	}
}
