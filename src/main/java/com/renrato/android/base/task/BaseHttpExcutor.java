package com.renrato.android.base.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrato.android.R;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.util.ParserUtil;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.error.BaseException;
import com.renrato.http.NetStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request through FinalHttp with the stored auth token as the remember-me cookie and
 * hands the answer to a BaseTask, on the main thread:
 * <ul>
 * <li>an answer MingxinpianApp.fied takes as an error (it has error_code; fied shows its msg) goes
 * to onFailure with that msg, any other answer to onSuccess;</li>
 * <li>a BaseException thrown by onSuccess goes to onFailure with its message;</li>
 * <li>no network, or a failed request, goes to onFailure with the connection_error text.</li>
 * </ul>
 * The progress dialog: a dialog handed in is used (its text set to progressMessage when one is
 * given); otherwise, with a progressMessage and an Activity, one is shown when the request starts.
 * Both callbacks get it. isDismiss true closes it after the callback; false leaves it open, for a
 * next request the callback starts with the same dialog.
 */
public class BaseHttpExcutor {

	/**
	 * Upload path of exutorPullFile. It answers {"link":"<url of the stored file>"}.
	 */
	private static final String UPLOAD_FILE = "upload/file";

	private static final String FILE_PART = "file";

	private BaseTask task;

	private String progressMessage;

	private ProgressDialog dialog;

	private boolean isDismiss;

	public BaseHttpExcutor(BaseTask task) {
		this(task, null, null, true);
	}

	public BaseHttpExcutor(BaseTask task, String progressMessage, ProgressDialog dialog, boolean isDismiss) {
		this.task = task;
		this.progressMessage = progressMessage;
		this.dialog = dialog;
		this.isDismiss = isDismiss;
	}

	public void exutorForGet(Context context, String url, AjaxParams params) {
		if (!NetStatus.hasNet(context)) {
			noNet(context);
			return;
		}
		createFinalHttp().get(url, params, new ResultCallBack(context, false));
	}

	public void exutorForPost(Context context, String url, AjaxParams params) {
		if (!NetStatus.hasNet(context)) {
			noNet(context);
			return;
		}
		createFinalHttp().post(url, params, new ResultCallBack(context, false));
	}

	/**
	 * Uploads the bytes as multipart part "file" named &lt;time&gt;&lt;suffix&gt; (suffix such as
	 * ".jpg") and hands the link of the stored file to onSuccess.
	 */
	public void exutorPullFile(Context context, ByteArrayInputStream is, String suffix) {
		pullFile(context, is, suffix);
	}

	/**
	 * Same as above for the content of a file (suffix such as ".mp4").
	 */
	public void exutorPullFile(Context context, File file, String suffix) {
		if (!NetStatus.hasNet(context)) {
			noNet(context);
			return;
		}
		try {
			pullFile(context, new FileInputStream(file), suffix);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			failure(e.toString());
		}
	}

	private void pullFile(Context context, InputStream is, String suffix) {
		if (!NetStatus.hasNet(context)) {
			noNet(context);
			return;
		}
		MultipartEntity entity = new MultipartEntity();
		entity.addPart(FILE_PART, new InputStreamBody(is, "application/octet-stream",
				System.currentTimeMillis() + suffix));
		createFinalHttp().post(UrlConfig.getUrlPath(UPLOAD_FILE), entity, null,
				new ResultCallBack(context, true));
	}

	private FinalHttp createFinalHttp() {
		FinalHttp fh = new FinalHttp();
		fh.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
		return fh;
	}

	/**
	 * The failure is reported on the main thread, as the answers of a sent request are.
	 */
	private void noNet(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				failure(context.getString(R.string.connection_error));
			}
		});
	}

	private void failure(String strMsg) {
		task.onFailure(strMsg, dialog);
		finish();
	}

	private void finish() {
		if (isDismiss && dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private class ResultCallBack extends AjaxCallBack<String> {

		private Context context;

		/**
		 * True for an upload: onSuccess gets the link of the answer instead of the answer.
		 */
		private boolean isLink;

		ResultCallBack(Context context, boolean isLink) {
			this.context = context;
			this.isLink = isLink;
		}

		@Override
		public void onStart() {
			if (dialog != null) {
				if (progressMessage != null) {
					dialog.setMessage(progressMessage);
				}
			} else if (progressMessage != null && context instanceof Activity) {
				dialog = ProgressDialog.show(context, null, progressMessage, true);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
			}
		}

		@Override
		public void onSuccess(String result) {
			try {
				if (MingxinpianApp.fied(result, context)) {
					task.onFailure(new JSONObject(result).optString("msg"), dialog);
				} else if (isLink) {
					task.onSuccess(new JSONObject(result).getString("link"), dialog);
				} else {
					task.onSuccess(result, dialog);
				}
			} catch (BaseException e) {
				e.printStackTrace();
				task.onFailure(e.getMessage(), dialog);
			} catch (JSONException e) {
				e.printStackTrace();
				task.onFailure(e.toString(), dialog);
			}
			finish();
		}

		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			failure(context.getString(R.string.connection_error));
		}
	}

}
