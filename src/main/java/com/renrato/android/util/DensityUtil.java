package com.renrato.android.util;

import android.content.Context;

/**
 * Converts between dp and pixels at the screen density.
 */
public class DensityUtil {

	/**
	 * dp to pixels, rounded: 10 dp at density 1.5 gives 15 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * pixels to dp, rounded: 1080 px at density 3 gives 360 dp.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
