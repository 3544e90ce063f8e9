/*
 * Opens the video screen for a clicked item, using the video list and photo type that the adapter
 * stored in the view's tags. One shared instance serves every view.
 */
package com.renrato.android.dynamic.listener;

import android.view.View;

import com.renrato.android.R;
import com.renrato.android.dynamic.activity.PreviewPicActivity;
import com.renrato.android.dynamic.activity.VideoActivity;
import com.renrato.android.dynamic.bean.VideoInfo;

import java.util.List;

public class VideoListener implements View.OnClickListener {

	private static VideoListener listener = new VideoListener();

	public static VideoListener getInstance() {
		return listener;
	}

	private VideoListener() {
	}

	@Override
	public void onClick(View view) {
		// The plain tag must hold a List of VideoInfo; the cast is unchecked, so a list of another
		// type fails only when its elements are used.
		@SuppressWarnings("unchecked")
		List<VideoInfo> urls = (List<VideoInfo>) view.getTag();
		// The photo type comes from a second tag under dynamic_image_type_id and is passed on with
		// the list.
		VideoActivity.startVideoActivity(view.getContext(), urls,
				(PreviewPicActivity.PhotoType) view.getTag(R.id.dynamic_image_type_id));
	}
}
