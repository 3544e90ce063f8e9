package com.renrato.android.widget;

/**
 * One entry of a settings-style grid: an icon resource and a string resource for its label.
 */
public class ImageAndTextForSettings {
	private int icon;
	private int text;

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getText() {
		return text;
	}

	public void setText(int text) {
		this.text = text;
	}
}
