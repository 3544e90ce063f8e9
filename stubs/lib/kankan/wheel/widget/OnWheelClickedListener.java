/*
 * Stand-in for the android-wheel library's OnWheelClickedListener, written for this project
 * from its callers: told which item a tap (a touch without a scroll) landed on.
 */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
