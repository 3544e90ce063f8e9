/*
 * Holds a zoomable TouchImageView and a progress bar, centred in a RelativeLayout. The image view
 * starts hidden. setUrl and setLocal hand both views, together with the source, to ImageFactoy for
 * loading. The pager adapter reaches the inner image through getImageView.
 */
package braronor.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renrato.android.R;
import com.renrato.android.util.ImageFactoy;

/**
 * 加载网络图片的视图项
 */
public class UrlTouchImageView extends RelativeLayout {

	protected TouchImageView mImageView;

	protected ProgressBar mProgressBar;

	protected Context mContext;

	public UrlTouchImageView(Context ctx) {
		super(ctx);
		// The context is stored before init because init builds every child from mContext.
		mContext = ctx;
		init();
	}

	public UrlTouchImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
		init();
	}

	public TouchImageView getImageView() {
		return mImageView;
	}

	/**
	 * The image is added first and the progress bar after it, so the bar draws above the image.
	 */
	protected void init() {

		mImageView = new TouchImageView(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mImageView.setLayoutParams(params);
		this.addView(mImageView);
		// Nothing in this class makes the image visible again; that is left to the loader.
		mImageView.setVisibility(View.GONE);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without a parent, so its root layout params are replaced below with centred
		// wrap-content ones.
		View view = inflater.inflate(R.layout.progress_bar_layout, null);
		// The whole inflated view is added, but only its progress child is kept and passed to the
		// loader.
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(params);
		this.addView(view);

	}

	public void setUrl(String url) {
		ImageFactoy.getInstance().getPhotoBitmapUrl(mImageView, mProgressBar,
				url);
	}

	public void setLocal(Bitmap bitmap) {
		ImageFactoy.getInstance().getPhotoBitmapLocal(mImageView, mProgressBar,
				bitmap);
	}
}
