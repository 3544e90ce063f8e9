/*
 * Stand-in for the afinal library's ImageUtil, written for this project from its one caller
 * (MainActivity): decodes a drawable resource into a Bitmap.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

	public static Bitmap readBitMap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
