/*
 * Saves an image from a URL as a timestamp-named JPEG in a download folder on external storage,
 * under a busy dialog built from a localized message. After a successful copy it connects the
 * media scanner, whose callbacks scan the new file and then disconnect. Failures are logged and
 * swallowed rather than thrown, so the result toast judges success only by whether the file
 * exists.
 */
package com.renrato.android.task;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.util.Utils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

//需要继承自BaseBusyTask
public class DownloadImageTask extends BaseBusyTask<Context> implements
		MediaScannerConnection.MediaScannerConnectionClient  {

	private static final int READ_TIMEOUT = 5000;
	public int fileLength;//文件的字节数
	private File localFilePath;
	private MediaScannerConnection scanner;//用于调用系统方法,扫描单个文件,刷新MediaProvider的数据库
	public String url;
	public DownloadImageTask(Context context,String url) {
		super(context,MingxinpianApp.getLocalization().getLanguage("saving"));
		this.url=url;
		// The scanner is created with this task as its client, so its connection and scan-complete
		// callbacks land in the two methods below.
		scanner = new MediaScannerConnection(context, this);
	}

	// 实现方法，当与系统扫描服务连接成功时调用
	@Override
	public void onMediaScannerConnected() {
		scanner.scanFile(localFilePath.getAbsolutePath(), null);
	}

	//实现方法，当系统扫描服务完成扫描动作时调用
	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Checks the file rather than the task outcome, since onExecute returns normally on every
		// failure; a failed copy has already deleted the file.
		if (localFilePath != null && localFilePath.exists()) {
			WidgetUtil.ToastMessage(getContext(),
					String.format("保存图片到: %s 成功!", localFilePath.getAbsolutePath()));
		} else {
			WidgetUtil.ToastMessage(getContext(), "保存图片失败，请检查当前SD卡是否可用!");
		}
	}

	@Override
	protected void onExecute() throws BaseException {
		File sdcardPath = MingxinpianApp.getInstance().getExternalStorageDirectory();
		if (null != sdcardPath) {
			File filePath = new File(sdcardPath, "download");
			try {
				FileUtils.forceMkdir(filePath);
			} catch (IOException e) {
				Log.i("无法创建下载目录: " + filePath, e.getMessage());
				// Returning here leaves localFilePath null, so the post-execute toast reports
				// failure.
				return;
			}
			// The current time in milliseconds names the file; for example a clock of 123456 ms
			// gives 123456.jpg.
			localFilePath = new File(filePath, System.currentTimeMillis() + ".jpg");
		}

		URL tempUrl;
		HttpURLConnection tempConn = null;

		InputStream tempIn = null;
		BufferedOutputStream tempOut = null;

		try {
			tempUrl = new URL(url);

			Utils.disableConnectionReuseIfNecessary();
			tempConn = (HttpURLConnection) tempUrl.openConnection();

			tempConn.setConnectTimeout(READ_TIMEOUT);
			tempConn.setReadTimeout(READ_TIMEOUT);

			tempIn = tempConn.getInputStream();
			tempOut = new BufferedOutputStream(new FileOutputStream(localFilePath), 8 * 1024);

			try {
				IOUtils.copy(tempIn, tempOut);

				// 扫描单个文件，刷新系统数据库的图片数据
				scanner.connect();
			} catch (Exception e) {
				Log.d("can't get remoge image with url" + url, e.getMessage());
				// A copy error deletes the partial file so the existence check reports failure,
				// and the scanner is never connected.
				IOUtils.closeQuietly(tempOut);
				FileUtils.deleteQuietly(localFilePath);
				return;
			}
		} catch (Exception e) {
			Log.d("can't get remoge image with url" + url, e.getMessage());
			return;
		} finally {
			IOUtils.closeQuietly(tempOut);
			IOUtils.closeQuietly(tempIn);
			if (tempConn != null) {
				tempConn.disconnect();
			}
		}
	}
}
