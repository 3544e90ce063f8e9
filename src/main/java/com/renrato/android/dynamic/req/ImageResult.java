package com.renrato.android.dynamic.req;

import com.renrato.android.dynamic.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations of a new speak, written with Gson: {"images":[{"url":...}]} or
 * {"videos":[{"url","imgUrl","format","duringTime"}]}. A list is made on its first add only,
 * so an unused kind is left out of the JSON (the reader takes "images" before "videos").
 */
public class ImageResult {

	private List<ImageInfo> images;

	private List<VideoInfo> videos;

	public void addImage(String url) {
		if (images == null) {
			images = new ArrayList<ImageInfo>();
		}
		images.add(new ImageInfo(url));
	}

	public void addVideo(VideoInfo videoInfo) {
		if (videos == null) {
			videos = new ArrayList<VideoInfo>();
		}
		videos.add(videoInfo);
	}

	/**
	 * An entry of the "images" array.
	 */
	public static class ImageInfo {
		private String url;

		public ImageInfo(String url) {
			this.url = url;
		}
	}
}
