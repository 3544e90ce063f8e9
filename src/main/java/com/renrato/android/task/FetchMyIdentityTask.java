/*
 * Fetches the current user's identity list from the service provider in the background, without a
 * dialog, and on success keeps its first entry as the user identity.
 */
package com.renrato.android.task;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.error.BaseException;
import com.renrato.type.IdentityInfo;

import java.util.List;

public class FetchMyIdentityTask extends BaseTask<Context>  {
    private IdentityInfo user;
	private List<IdentityInfo> users;
    public FetchMyIdentityTask(Context context) {
        super(context);
    }
    
    @Override
    protected void onExecute() throws BaseException {
    	users = MingxinpianApp.getServiceProvider()
                .getMyIdentity();
    }
    
    @Override
    protected void onExecuteOk() {
    	super.onExecuteOk();
    	// An empty list leaves the single identity null; the full list stays available through
    	// getUsers.
    	if(users.size() > 0){
    		user = users.get(0);
    	}
    }
    
    public IdentityInfo getUserIdentity() {
        return user;
    }

	public List<IdentityInfo> getUsers() {
		return users;
	}
}
