package braronor.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed with two fingers and dragged when zoomed.
 * <p>
 * For the pager around it: pagerCanScroll() is true while the image is not zoomed, onLeftSide /
 * onRightSide while the image's left / right edge is in view, so a drag past it turns the page.
 */
public class TouchImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;

	public boolean onLeftSide = true;
	public boolean onRightSide = true;

	private Matrix matrix = new Matrix();
	private float[] m = new float[9];
	private int mode = NONE;
	private PointF last = new PointF();
	private float saveScale = MIN_SCALE;
	private int viewWidth;
	private int viewHeight;
	private float fitWidth;
	private float fitHeight;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		setClickable(true);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});
	}

	/**
	 * True while the image is shown whole, so a swipe belongs to the pager.
	 */
	public boolean pagerCanScroll() {
		return mode != ZOOM && saveScale == MIN_SCALE;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width != viewWidth || height != viewHeight) {
			viewWidth = width;
			viewHeight = height;
			fitImage();
		}
	}

	/**
	 * Scales the image to fit the view, centred, and drops any zoom.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || viewWidth == 0 || viewHeight == 0 || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		fitWidth = scale * imageWidth;
		fitHeight = scale * imageHeight;
		saveScale = MIN_SCALE;
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - fitWidth) / 2, (viewHeight - fitHeight) / 2);
		setImageMatrix(matrix);
		updateSides();
	}

	private boolean handleTouch(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last.set(curr);
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float deltaX = curr.x - last.x;
				float deltaY = curr.y - last.y;
				// An image narrower (shorter) than the view does not move that way.
				if (fitWidth * saveScale <= viewWidth) {
					deltaX = 0;
				}
				if (fitHeight * saveScale <= viewHeight) {
					deltaY = 0;
				}
				matrix.postTranslate(deltaX, deltaY);
				fixTranslation();
				last.set(curr.x, curr.y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		setImageMatrix(matrix);
		updateSides();
		invalidate();
		return true;
	}

	/**
	 * Keeps the image over the view: no gap at an edge of a large image, a small one centred.
	 */
	private void fixTranslation() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];
		float fixX = getFix(transX, viewWidth, fitWidth * saveScale);
		float fixY = getFix(transY, viewHeight, fitHeight * saveScale);
		if (fixX != 0 || fixY != 0) {
			matrix.postTranslate(fixX, fixY);
		}
	}

	private float getFix(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2 - trans;
		}
		float minTrans = viewSize - contentSize;
		if (trans < minTrans) {
			return minTrans - trans;
		}
		if (trans > 0) {
			return -trans;
		}
		return 0;
	}

	private void updateSides() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float width = fitWidth * saveScale;
		if (width <= viewWidth) {
			onLeftSide = true;
			onRightSide = true;
		} else {
			onLeftSide = transX >= -1;
			onRightSide = transX + width <= viewWidth + 1;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float origScale = saveScale;
			saveScale *= factor;
			if (saveScale > MAX_SCALE) {
				saveScale = MAX_SCALE;
				factor = MAX_SCALE / origScale;
			} else if (saveScale < MIN_SCALE) {
				saveScale = MIN_SCALE;
				factor = MIN_SCALE / origScale;
			}
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			return true;
		}
	}
}
