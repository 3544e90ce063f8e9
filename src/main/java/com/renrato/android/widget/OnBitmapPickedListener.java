/*
 * Callback for a picked bitmap; a circle member bean stored through onCircleMember stays readable
 * by subclasses as a protected field.
 */
package com.renrato.android.widget;

import android.graphics.Bitmap;

import com.renrato.android.group.bean.CircleUserInfoBean;

public abstract class OnBitmapPickedListener{
	public abstract void onPicked(Bitmap photo);

	protected CircleUserInfoBean circleUserInfoBean;
	public void onCircleMember(CircleUserInfoBean circleUserInfoBean){
		this.circleUserInfoBean = circleUserInfoBean;
	}
}
