/*
 * Stand-in for the android-wheel library's NumericWheelAdapter, written for this project from
 * its callers: the wheel's items are the numbers min..max; item 0 is min.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends WheelViewAdapter {

	private final int minValue;
	private final int maxValue;

	/** The context is taken as the callers pass it; the wheel draws the text itself. */
	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		return String.valueOf(minValue + index);
	}
}
