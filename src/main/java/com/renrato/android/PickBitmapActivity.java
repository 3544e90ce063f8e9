package com.renrato.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.renrato.android.dynamic.activity.SendDynamicActivity;
import com.renrato.android.util.WidgetUtil;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gets one photo from the camera app (action 0) or the gallery (action 1), crops it when asked,
 * scales it down and hands it to the static callback, then closes. It has no screen of its own.
 * The callback must be set before this activity starts.
 */
public class PickBitmapActivity extends Activity {

	/**
	 * int extra: 0 takes a photo with the camera app, 1 picks one from the gallery.
	 */
	public static final String INTENT_ACTION = "PickBitmapActivity.INTENT_ACTION";
	/**
	 * boolean extra. Every caller puts its needCrop flag here, so true means the photo is
	 * cropped (square) before it is handed back, false means it is handed back as it is.
	 */
	public static final String INTENT_NO_CROP = "INTENT_NO_CROP";

	/**
	 * 拍照的照片存储位置
	 */
	public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * 照片的最大边长
	 */
	private static final int PHOTO_MAX_SIZE = 480;
	private static final int CROP_SIZE = 300;

	private static final int CAMERA_WITH_DATA = 3021;
	private static final int PHOTO_PICKED_WITH_DATA = 3022;
	private static final int PHOTO_CROPED_WITH_DATA = 3023;

	private static SelectPhotoCallBack selectPhotoCallBack;

	private File currentPhotoFile;
	private File cropPhotoFile;
	private boolean needCrop;

	public static void setSelectPhotoCallBack(SelectPhotoCallBack callBack) {
		selectPhotoCallBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needCrop = getIntent().getBooleanExtra(INTENT_NO_CROP, false);
		if (savedInstanceState != null) {
			// Recreated while the camera, gallery or crop app was open: its result is still to come.
			currentPhotoFile = (File) savedInstanceState.getSerializable("current_photo_file");
			cropPhotoFile = (File) savedInstanceState.getSerializable("crop_photo_file");
			return;
		}
		int action = getIntent().getIntExtra(INTENT_ACTION, 0);
		if (action == 0) {
			currentPhotoFile = startCapture(this, MediaStore.ACTION_IMAGE_CAPTURE, getPhotoFileName(), CAMERA_WITH_DATA,
					"没有找到相机程序");
		} else {
			startPick(this, "image/*", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTO_PICKED_WITH_DATA);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("current_photo_file", currentPhotoFile);
		outState.putSerializable("crop_photo_file", cropPhotoFile);
	}

	/**
	 * Starts the camera app with the capture action, writing to a new file of that name in
	 * PHOTO_DIR, and returns the file. With no camera app the activity toasts noAppText and closes.
	 */
	public static File startCapture(Activity activity, String action, String fileName, int requestCode,
			String noAppText) {
		File file = newMediaFile(fileName);
		Intent intent = new Intent(action);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			WidgetUtil.ToastMessage(activity, noAppText);
			activity.finish();
		}
		return file;
	}

	/**
	 * Starts the gallery for one item of the mime type, or the media store's picker of pickUri
	 * when no app answers GET_CONTENT. With neither the activity toasts and closes.
	 */
	public static void startPick(Activity activity, String type, Uri pickUri, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Intent pick = new Intent(Intent.ACTION_PICK, pickUri);
			pick.setType(type);
			try {
				activity.startActivityForResult(pick, requestCode);
			} catch (ActivityNotFoundException e1) {
				WidgetUtil.ToastMessage(activity, "没有找到相册程序");
				activity.finish();
			}
		}
	}

	/**
	 * A file of that name in PHOTO_DIR, which is made when missing.
	 */
	public static File newMediaFile(String fileName) {
		PHOTO_DIR.mkdirs();
		return new File(PHOTO_DIR, fileName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		switch (requestCode) {
		case CAMERA_WITH_DATA:
			if (needCrop && startCrop(Uri.fromFile(currentPhotoFile))) {
				return;
			}
			selectBitmap(resampleImage(currentPhotoFile.getPath(), PHOTO_MAX_SIZE));
			break;
		case PHOTO_PICKED_WITH_DATA:
			Uri uri = data != null ? data.getData() : null;
			if (uri == null) {
				selectBitmap(null);
				break;
			}
			if (needCrop && startCrop(uri)) {
				return;
			}
			String path = getRealPathFromURI(this, uri);
			Bitmap bitmap = path != null ? resampleImage(path, PHOTO_MAX_SIZE) : null;
			if (bitmap == null) {
				bitmap = resampleImage(uri, PHOTO_MAX_SIZE);
			}
			selectBitmap(bitmap);
			break;
		case PHOTO_CROPED_WITH_DATA:
			Bitmap croped = null;
			if (data != null && data.getExtras() != null) {
				croped = (Bitmap) data.getExtras().getParcelable("data");
			}
			if (croped == null && cropPhotoFile != null) {
				croped = resampleImage(cropPhotoFile.getPath(), PHOTO_MAX_SIZE);
			}
			selectBitmap(croped);
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * Starts the system crop screen for the photo. Returns false when no app offers it, so the
	 * photo is then handed back uncropped.
	 */
	private boolean startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			return false;
		}
		cropPhotoFile = newMediaFile("CROP_" + getPhotoFileName());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropPhotoFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		try {
			startActivityForResult(intent, PHOTO_CROPED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Hands the bitmap to the callback and closes. A null bitmap only gives a toast.
	 */
	private void selectBitmap(Bitmap bitmap) {
		// The callback clears itself inside select, so it is read once here.
		SelectPhotoCallBack callBack = selectPhotoCallBack;
		if (bitmap == null) {
			WidgetUtil.ToastMessage(this, "图片格式不支持");
		} else if (callBack != null) {
			callBack.select(bitmap);
		}
		finish();
	}

	/**
	 * 用当前时间给照片命名
	 */
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * The file path behind a content uri of the media store, or the path of a file uri. Null
	 * when the provider has no such column or the uri is null.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		if (contentUri == null) {
			return null;
		}
		if ("file".equals(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Decodes the image file so that its longer side is at most maxDim, turned upright by its
	 * EXIF orientation. Null when the path is null or the file is no image.
	 */
	public static Bitmap resampleImage(String path, int maxDim) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxDim);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return scaleBitmap(bitmap, maxDim, SendDynamicActivity.getExifOrientation(path));
	}

	/**
	 * Like resampleImage(String, int), for a content uri that has no file path.
	 */
	private Bitmap resampleImage(Uri uri, int maxDim) {
		InputStream is = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxDim);
			is = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			return scaleBitmap(bitmap, maxDim, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The largest power of two that keeps the longer side at least maxDim.
	 */
	public static int getSampleSize(int width, int height, int maxDim) {
		int max = Math.max(width, height);
		int sampleSize = 1;
		while (max / (sampleSize * 2) >= maxDim) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, int maxDim, int degree) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = Math.min(1f, (float) maxDim / Math.max(width, height));
		if (scale == 1f && degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(degree);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	public static interface SelectPhotoCallBack {
		public void select(Bitmap bitmap);
	}
}
