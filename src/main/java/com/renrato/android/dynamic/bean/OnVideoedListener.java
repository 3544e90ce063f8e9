/*
 * Abstract callback whose one method, onRecorded, receives a VideoInfo.
 */
package com.renrato.android.dynamic.bean;

public abstract class OnVideoedListener {
	public abstract void onRecorded(VideoInfo videoEntity);
}
