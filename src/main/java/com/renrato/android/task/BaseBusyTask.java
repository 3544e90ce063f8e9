/*
 * Extends the background task base with an optional, cancelable progress dialog that is shown
 * before the work starts and dismissed when it succeeds, fails or is cancelled.
 */
package com.renrato.android.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

public abstract class BaseBusyTask<T extends Context> extends BaseTask<T> {

	private ProgressDialog dialog;
	private String message;


    public BaseBusyTask(T context, String message) {
		super(context);
		this.message = message;
	}
    
    public BaseBusyTask(T context) {
	    this(context,null);
    }
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// No dialog is made when the message is null or empty or there is no context; an exception
		// while showing it is printed and the task still runs.
		if (!TextUtils.isEmpty(message)&&getContext()!=null) {
			try {
				dialog = ProgressDialog.show(getContext(), null,
						message, true);		
				dialog.setCancelable(true);
                dialog.show();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onExecuteOk() {
		super.onExecuteOk();
		if (dialog != null && getContext()!=null && dialog.isShowing())
			dialog.dismiss();
	}
	
	@Override
	protected void onExecuteFailed() {
		super.onExecuteFailed();
		if (dialog != null && getContext()!=null){
		    dialog.dismiss();
        }
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
