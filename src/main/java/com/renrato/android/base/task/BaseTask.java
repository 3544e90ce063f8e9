package com.renrato.android.base.task;

import android.app.ProgressDialog;

import com.renrato.error.BaseException;

/**
 * Callbacks of a job run by BaseExcutor (doTask off the main thread, onPreExecute before it and
 * onPostExecute after it on the main thread) or of a request run by BaseHttpExcutor (onSuccess
 * with the answer, onFailure with a message). Subclasses override what they need and call super.
 * Not to be confused with com.renrato.android.task.BaseTask, an AsyncTask.
 */
public class BaseTask {

	public void onPreExecute() {
	}

	public void doTask() {
	}

	public void onPostExecute() {
	}

	/**
	 * Gets the answer and the request's progress dialog (null when there is none). A
	 * BaseException thrown here is handed to onFailure with its message.
	 */
	public void onSuccess(String result, ProgressDialog dialog) throws BaseException {
	}

	/**
	 * Closes the progress dialog, since no further step will use it.
	 */
	public void onFailure(String strMsg, ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
