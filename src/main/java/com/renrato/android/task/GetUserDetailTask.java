/*
 * Loads the user's detail record from the service provider in the background under a busy dialog,
 * passing the fields string through unchanged.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.UserDetailInfo;

/**
 *获取个人信息
 *
 */
public class GetUserDetailTask extends BaseBusyTask<Context> {
    private String mFields;
    private UserDetailInfo mUserDetailInfo;

    public GetUserDetailTask(Context context, String fields, String message) {
    	super(context, message);
        mFields = fields;
    }
    
    @Override
    protected void onExecute() throws BaseException {
    	mUserDetailInfo = MingxinpianApp.getServiceProvider()
                .getUserDetailInfo(mFields);
    }
    
    /**
     * Null until the call returns normally, and still null after a failure.
     */
    public UserDetailInfo getUserDetailInfo() {
        return mUserDetailInfo;
    }
}
