package com.renrato.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renrato.android.download.FileCache;
import com.renrato.android.download.PictureUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

	/**
	 * Decodes a drawable resource.
	 */
	public static Bitmap readBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Scaled decoding is PictureUtil's; this hands on to it.
	 */
	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		return PictureUtil.getSmallBitmap(filePath, reqWidth, reqHeight);
	}

	/**
	 * Saves the bitmap as a new JPEG in the image cache and returns its path.
	 */
	public static String bitmapToLocal(Bitmap bitmap) {
		String path = FileCache.getInstance().createTempFile(FileCache.FileEnum.IMAGE);
		bitmapToLocal(bitmap, path);
		return path;
	}

	/**
	 * Writes the bitmap to path as a JPEG, replacing what was there. A write error is printed and
	 * leaves the file as far as it got.
	 */
	public static void bitmapToLocal(Bitmap bitmap, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
