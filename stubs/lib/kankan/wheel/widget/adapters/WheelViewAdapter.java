/*
 * Stand-in for the android-wheel library's adapters, written for this project from its callers:
 * the common base WheelView reads, the items' count, their text and the text size (sp).
 */
package kankan.wheel.widget.adapters;

public abstract class WheelViewAdapter {

	private int textSize = 20;

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
