/*
 * Loads all work records for one user ID from the service provider in the background, with a busy
 * dialog while it runs.
 */
package com.renrato.android.task;

import android.app.Activity;
import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserWorkInfo;

import java.util.List;

public class GetWorkAllTask extends BaseBusyTask<Context> {
	private int mUserID = 0;
    private List<UserWorkInfo> mListWorkInfo = null;
	
	public GetWorkAllTask(Activity context, int userID, String message) {
		super(context, message);
		mUserID = userID;
	}

	@Override
	protected void onExecute() throws BaseException {
		mListWorkInfo = MingxinpianApp.getServiceProvider().getUserWorkInfos(mUserID);
    }
	
	/**
	 * Null until the call succeeds; after that it is whatever list the provider returned.
	 */
	public List<UserWorkInfo> getWorkInfoList(){
	    return mListWorkInfo;
	}
}
