/*
 * Builds one UrlTouchImageView per page, filled either from a URL list or from a bitmap list
 * according to the photo type. It also passes the current page's zoomable image to
 * GalleryViewPager so that its touch rules can check it.
 */
package braronor.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.renrato.android.dynamic.activity.PreviewPicActivity;

import java.util.List;

import braronor.TouchView.UrlTouchImageView;

public class UrlPagerAdapter extends BasePagerAdapter {
	private PreviewPicActivity.PhotoType photoType;

	public UrlPagerAdapter(Context context, List<String> resources,
			List<Bitmap> bitmaps, PreviewPicActivity.PhotoType photoType) {
		super(context, resources, bitmaps);
		this.photoType = photoType;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The casts assume the container is a GalleryViewPager and that the page object is the
		// view returned by instantiateItem.
		super.setPrimaryItem(container, position, object);
		((GalleryViewPager) container).mCurrentView = ((UrlTouchImageView) object)
				.getImageView();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		UrlTouchImageView imageView = new UrlTouchImageView(mContext);
		// The position indexes mResources for url and mBitmaps for local, so the list in use must
		// cover every page; any other type loads nothing.
		if (photoType == PreviewPicActivity.PhotoType.url) {
			imageView.setUrl(mResources.get(position));
		} else if (photoType == PreviewPicActivity.PhotoType.local) {
			imageView.setLocal(mBitmaps.get(position));
		}

		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		collection.addView(imageView, 0);
		return imageView;

	}
}
