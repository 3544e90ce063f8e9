package com.renrato.android.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files scaled down to about the size they are shown at.
 */
public class PictureUtil {

	/**
	 * The size getSmallBitmap(String) scales to.
	 */
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 800;

	public static Bitmap getSmallBitmap(String filePath) {
		return getSmallBitmap(filePath, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight. Returns null when the file is missing or no image.
	 */
	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (height / (inSampleSize * 2) >= reqHeight
					&& width / (inSampleSize * 2) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
