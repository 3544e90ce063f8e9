package com.renrato.android.base.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a BaseTask: onPreExecute on the calling thread, doTask on a pool thread, then
 * onPostExecute on the main thread. exutor(Activity) shows a progress dialog with the given
 * message while doTask runs and closes it before onPostExecute.
 */
public class BaseExcutor {

	private static ExecutorService executorService = Executors.newCachedThreadPool();

	private BaseTask task;

	private String message;

	public BaseExcutor(BaseTask task) {
		this(task, null);
	}

	public BaseExcutor(BaseTask task, String message) {
		this.task = task;
		this.message = message;
	}

	public void exutor() {
		exutor(null);
	}

	public void exutor(Activity activity) {
		ProgressDialog dialog = null;
		if (activity != null && message != null) {
			dialog = ProgressDialog.show(activity, null, message, true);
			dialog.setCanceledOnTouchOutside(false);
		}
		final ProgressDialog progressDialog = dialog;
		final Handler handler = new Handler(Looper.getMainLooper());
		task.onPreExecute();
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				task.doTask();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						task.onPostExecute();
					}
				});
			}
		});
	}

}
