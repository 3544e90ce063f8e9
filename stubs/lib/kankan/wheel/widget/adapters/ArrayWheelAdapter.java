/*
 * Stand-in for the android-wheel library's ArrayWheelAdapter, written for this project from its
 * callers: the wheel's items are the array's elements, shown by toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends WheelViewAdapter {

	private final T[] items;

	/** The context is taken as the callers pass it; the wheel draws the text itself. */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		T item = items[index];
		return item == null ? "" : item.toString();
	}
}
