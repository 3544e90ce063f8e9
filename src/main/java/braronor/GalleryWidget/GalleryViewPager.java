/*
 * Lets the pager take a touch only when the current page's zoomable image allows it.
 * handleMotionEvent measures how far the first pointer has moved since the last ACTION_DOWN.
 * onInterceptTouchEvent and onTouchEvent check that movement against the edge flags and the
 * pagerCanScroll answer of mCurrentView. mCurrentView is set from outside, by the adapter's
 * setPrimaryItem, and is read on every event except ACTION_UP.
 */
package braronor.GalleryWidget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import braronor.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {

	/**
	 * Points at the image on the current page and is replaced whenever the primary page changes;
	 * it must be set before the first touch event that is not an UP.
	 */
	public TouchImageView mCurrentView;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryViewPager(Context context) {
		super(context);
	}

	/**
	 * First-pointer position at the last ACTION_DOWN; deltas are measured from here, not from the
	 * previous MOVE.
	 */
	PointF last;

	/**
	 * Returns {dx, dy} for MOVE and UP, and null for every other action. Example: down at x=100,
	 * then a move to x=70, gives dx=-30, a leftward drag.
	 */
	private float[] handleMotionEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			PointF curr = new PointF(ev.getX(0), ev.getY(0));
			float diffX = curr.x - last.x;
			float diffY = curr.y - last.y;

			return new float[] { diffX, diffY };
		case MotionEvent.ACTION_DOWN:
			// Stores the start point, then falls through to return null, so a down event never
			// yields a delta.
			last = new PointF(ev.getX(0), ev.getY(0));
		case MotionEvent.ACTION_POINTER_1_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		case MotionEvent.ACTION_POINTER_1_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		default:
			return null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		// An UP always goes to the ViewPager so it can finish a drag or settle on a page, whatever
		// state the image is in.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			try {
				result = super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				// A failure in ViewPager's handling is printed, and the event is reported as not
				// intercepted.
				e.printStackTrace();
			}
		} else {
			float[] list = this.handleMotionEvent(ev);
			boolean currentCanScroll = mCurrentView.pagerCanScroll();
			// The pager also gets the event when the image is at its right edge and dx<0, when it
			// is at its left edge and dx>0, or when there is no delta (e.g. DOWN) and it is at
			// either edge. Example: at the right edge, dx=-30 passes the event on, while dx=+30
			// leaves it with the image.
			if (currentCanScroll) {
				try {
					result = super.onInterceptTouchEvent(ev);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (list != null && mCurrentView.onRightSide
					&& list[0] < 0) {
				try {
					result = super.onInterceptTouchEvent(ev);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (list != null && mCurrentView.onLeftSide
					&& list[0] > 0) {
				try {
					result = super.onInterceptTouchEvent(ev);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (list == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				try {
					result = super.onInterceptTouchEvent(ev);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			try {
				result = super.onTouchEvent(ev);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			float[] list = this.handleMotionEvent(ev);
			boolean currentCanScroll = mCurrentView.pagerCanScroll();
			// Applies the same edge and delta rules as interception, so the pager only scrolls
			// when the image allows it.
			if (currentCanScroll) {
				try {
					result = super.onTouchEvent(ev);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (list != null && mCurrentView.onRightSide && list[0] < 0) {
				result = super.onTouchEvent(ev);
			} else if (list != null && mCurrentView.onLeftSide && list[0] > 0) {
				result = super.onTouchEvent(ev);
			} else if (list == null
					&& (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
				result = super.onTouchEvent(ev);
			}
		}
		return result;
	}
}
