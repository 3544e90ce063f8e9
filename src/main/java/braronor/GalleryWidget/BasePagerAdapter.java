package braronor.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a gallery: one per image, given either as addresses (mResources) or as bitmaps
 * (mBitmaps). Subclasses build the page views. The listener hears each new current page.
 */
public class BasePagerAdapter extends PagerAdapter {

	public interface OnItemChangeListener {
		public void onItemChange(int currentPosition);
	}

	protected final Context mContext;
	protected final List<String> mResources;
	protected final List<Bitmap> mBitmaps;
	protected int mCurrentPosition = -1;
	protected OnItemChangeListener mOnItemChangeListener;

	public BasePagerAdapter(Context context, List<String> resources, List<Bitmap> bitmaps) {
		this.mContext = context;
		this.mResources = resources;
		this.mBitmaps = bitmaps;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (mCurrentPosition == position) {
			return;
		}
		mCurrentPosition = position;
		if (mOnItemChangeListener != null) {
			mOnItemChangeListener.onItemChange(position);
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	/**
	 * One page per address, or per bitmap when no address was given.
	 */
	@Override
	public int getCount() {
		return mResources.isEmpty() ? mBitmaps.size() : mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}
}
