package com.renrato.android.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.renrato.android.PickBitmapActivity;
import com.renrato.android.dynamic.bean.VideoInfo;
import com.renrato.android.util.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gets one video from the camera app (action 0) or the gallery (action 1), makes its thumbnail and
 * hands both to the static callback as a VideoInfo, then closes. It has no screen of its own. The
 * callback must be set before this activity starts.
 */
public class RecordVideoActivity extends Activity {

	/**
	 * int extra: 0 records with the camera app, 1 picks a video from the gallery.
	 */
	public static final String INTENT_ACTION = "RecordVideoActivity.INTENT_ACTION";

	private static final int VIDEO_WITH_DATA = 3031;
	private static final int VIDEO_PICKED_WITH_DATA = 3032;

	private static SelectVodeoCallBack selectVodeoCallBack;

	private File currentVideoFile;

	public static void setSelectPhotoCallBack(SelectVodeoCallBack callBack) {
		selectVodeoCallBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Recreated while the camera or gallery app was open: its result is still to come.
			currentVideoFile = (File) savedInstanceState.getSerializable("current_video_file");
			return;
		}
		int action = getIntent().getIntExtra(INTENT_ACTION, 0);
		if (action == 0) {
			currentVideoFile = PickBitmapActivity.startCapture(this, MediaStore.ACTION_VIDEO_CAPTURE, getVideoFileName(),
					VIDEO_WITH_DATA, "没有找到相机程序");
		} else {
			PickBitmapActivity.startPick(this, "video/*", MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					VIDEO_PICKED_WITH_DATA);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("current_video_file", currentVideoFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK
				|| (requestCode != VIDEO_WITH_DATA && requestCode != VIDEO_PICKED_WITH_DATA)) {
			finish();
			return;
		}
		String path = null;
		// The camera app writes to the file given to it; some apps ignore it and answer a uri.
		if (requestCode == VIDEO_WITH_DATA && currentVideoFile != null && currentVideoFile.length() > 0) {
			path = currentVideoFile.getPath();
		} else if (data != null && data.getData() != null) {
			path = PickBitmapActivity.getRealPathFromURI(this, data.getData());
			if (path == null || !new File(path).exists()) {
				path = copyToFile(data.getData());
			}
		}
		selectVideo(path);
	}

	/**
	 * Copies a video that has no file path (a document uri) to a file, because the upload needs
	 * one. Null when it cannot be read.
	 */
	private String copyToFile(Uri uri) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			File file = PickBitmapActivity.newMediaFile(getVideoFileName());
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Hands the video and its thumbnail to the callback and closes. A video that cannot be read
	 * only gives a toast.
	 */
	private void selectVideo(String path) {
		// The callback may clear itself inside select, so it is read once here.
		SelectVodeoCallBack callBack = selectVodeoCallBack;
		Bitmap thumbnail = path != null ? ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Images.Thumbnails.MINI_KIND) : null;
		if (thumbnail == null) {
			WidgetUtil.ToastMessage(this, "视频格式不支持");
		} else if (callBack != null) {
			VideoInfo videoInfo = new VideoInfo();
			videoInfo.setVideoPath(path);
			videoInfo.setBitmap(thumbnail);
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/')) {
				videoInfo.setFormat(path.substring(dot + 1));
			}
			videoInfo.setDuringTime(getDuringTime(path));
			callBack.select(videoInfo);
		}
		finish();
	}

	/**
	 * The length of the video in whole seconds, or null when it cannot be read.
	 */
	private static String getDuringTime(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration != null ? String.valueOf(Long.parseLong(duration) / 1000) : null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	private static String getVideoFileName() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss");
		return dateFormat.format(new Date(System.currentTimeMillis())) + ".mp4";
	}

	public static interface SelectVodeoCallBack {
		public void select(VideoInfo videoInfo);
	}
}
