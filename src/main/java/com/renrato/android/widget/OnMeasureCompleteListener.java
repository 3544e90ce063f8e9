/*
 * Single-method callback handed the View whose measuring has finished.
 */
package com.renrato.android.widget;

import android.view.View;

public interface OnMeasureCompleteListener{
	/**测量完毕,返回views*/
	public void onMeasureComplete(View view);
}
