/*
 * Stand-in for the android-wheel library's OnWheelScrollListener, written for this project
 * from its callers: told when a touch scroll of the wheel starts and when it has settled.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
