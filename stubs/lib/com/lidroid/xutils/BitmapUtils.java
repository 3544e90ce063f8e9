/*
 * Stand-in for the xUtils 2 library's BitmapUtils, written for this project from its callers
 * (ActiveActivity, FoundActivity). It hands the work on to the afinal FinalBitmap stand-in
 * (download on a background thread, decode, memory and disk cache, set on the main thread if the
 * view still wants that url), with its own default loading and failure images. The cache folder
 * the callers name is left to FinalBitmap's, in the app's cache dir.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import net.tsz.afinal.FinalBitmap;

public class BitmapUtils {

	private FinalBitmap finalBitmap;
	private int loadingImage;
	private int loadFailedImage;

	/** The context is not touched here: callers build this in a field initializer, before the activity is attached. */
	public BitmapUtils(Context context, String diskCachePath) {
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	public void display(ImageView container, String uri) {
		if (finalBitmap == null) {
			Context context = container.getContext();
			finalBitmap = FinalBitmap.create(context.getApplicationContext());
			finalBitmap.configLoadingImage(decode(context, loadingImage));
			finalBitmap.configLoadfailImage(decode(context, loadFailedImage));
		}
		finalBitmap.display(container, uri);
	}

	private static Bitmap decode(Context context, int resId) {
		return resId != 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : null;
	}
}
