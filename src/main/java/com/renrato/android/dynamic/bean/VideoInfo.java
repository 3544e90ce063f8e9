package com.renrato.android.dynamic.bean;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A video of a speak. url, imgUrl, format and duringTime are the keys of an entry of the
 * annotations' "videos" array (written with Gson); bitmap and videoPath are the local recording's
 * cover and file, kept out of any JSON.
 */
public class VideoInfo {

	/**
	 * URL of the uploaded video.
	 */
	private String url;

	/**
	 * URL of the uploaded cover image.
	 */
	private String imgUrl;

	private String format;

	private String duringTime;

	private transient Bitmap bitmap;

	private transient String videoPath;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getDuringTime() {
		return duringTime;
	}

	public void setDuringTime(String duringTime) {
		this.duringTime = duringTime;
	}

	@JsonIgnore
	public Bitmap getBitmap() {
		return bitmap;
	}

	@JsonIgnore
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@JsonIgnore
	public String getVideoPath() {
		return videoPath;
	}

	@JsonIgnore
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
}
