/*
 * One shared click listener opens the picture preview with the images stored on the clicked view.
 * The dynamic_image_type_id tag chooses between local bitmaps and URL strings, the default tag
 * holds the list, and priview_photo_position_id gives the starting position. Any other type,
 * including none, does nothing.
 */
package com.renrato.android.dynamic.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.renrato.android.R;
import com.renrato.android.dynamic.activity.PreviewPicActivity;
import com.renrato.android.dynamic.activity.PreviewPicActivity.PhotoType;

import java.util.List;

public class PreviewListener implements View.OnClickListener {
	private static PreviewListener listener = new PreviewListener();
	
	public static PreviewListener getInstance() {
		return listener;
	}
	
	private PreviewListener() {}

	@Override
	public void onClick(View arg0) {
		PhotoType photoType = (PhotoType) arg0.getTag(R.id.dynamic_image_type_id);
		Integer position = (Integer) arg0.getTag(R.id.priview_photo_position_id);
		if(photoType == PhotoType.local) {
			// The cast is unchecked, so the list's elements must match the type tag.
			List<?> imageUrls = (List<?>) arg0.getTag();
			PreviewPicActivity.startActivityForBitmap(arg0.getContext(), (List<Bitmap>)imageUrls, position, photoType);
		} else if(photoType == PhotoType.url) {
			List<String> imageUrls = (List<String>) arg0.getTag();
			PreviewPicActivity.startActivity(arg0.getContext(), imageUrls, position, photoType);
		}
	}

}
