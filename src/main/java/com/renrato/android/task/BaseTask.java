/*
 * Wraps AsyncTask so subclasses do their work in onExecute off the main thread, where a thrown
 * BaseException is stored instead of propagated. Back on the main thread, onPostExecute toasts the
 * stored error if allowed and calls onExecuteFailed, or else calls onExecuteOk.
 */
package com.renrato.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.renrato.android.R;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseTask<T extends Context> extends AsyncTask<Void, Void, Void> implements Observer {

	private BaseException e;
	protected T context;
	private boolean isCancelable = true;

	public BaseTask(T context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			onExecute();
		} catch (BaseException e) {
			this.e = e;
		}
		return null;
	}
	
	protected boolean isToastException() {
		return true;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (e != null) {
			if (isToastException()) {
				// A network failure gets a fixed connection-error message; any other exception is
				// shown through the exception toast.
				if (e.getClass().toString().equals("class com.renrato.error.NetworkException"))
					WidgetUtil.ToastMessage(context,R.string.connection_error);
				else {
				    System.out.println("Exception:"+ e.getClass().toString());
					WidgetUtil.ToastException(context, e);
				}
			}

			onExecuteFailed();
		} else {
			onExecuteOk();
		}
	}
	
	public T getContext() {
		return context;
	}

	protected abstract void onExecute() throws BaseException;
	
	protected BaseException getException() {
		return e;
	}
	
	protected void onExecuteOk() {

	}

	protected void onExecuteFailed() {

	}

	@Override
	public void update(Observable observable, Object data) {
		// Cancels only on a TaskManager.CANCEL_ALL notification while running and cancelable; data
		// must be a non-null Integer for the unboxing comparison.
		if (TaskManager.CANCEL_ALL == ((Integer)data) && isCancelable&&getStatus() == Status.RUNNING) {
			cancel(true);
		}
	}

	public void setCancelable(boolean b) {
		isCancelable = b;
	}
}
