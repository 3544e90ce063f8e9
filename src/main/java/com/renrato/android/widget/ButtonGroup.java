/*
 * addButtons makes each button a TextView of equal weight whose click marks it pressed and then
 * tells the listener. After each call every background is rebuilt, because the rounded corners
 * depend on which buttons are first and last. The pressed look is the View selected state:
 * setPusedButtonIndex selects at most one button, and the background drawables and default text
 * colours both read that state. Attributes are read once in init, and every button added later
 * uses those values.
 */
package com.renrato.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of joined buttons of which one is pressed at a time (a segmented control). The colours,
 * border, corners, text style and padding come from the ButtonGroup attributes.
 */
public class ButtonGroup extends LinearLayout {

	/**
	 * Told the index of the button tapped, also when it was already the pressed one.
	 */
	public static abstract class OnClickListenerButtonGroup {
		public abstract void onClick(int index);
	}

	/**
	 * Each start/end pair is a top-to-bottom gradient for one state: On while touched, Selected
	 * for the pressed button, Off otherwise.
	 */
	private int colorOnStart;
	private int colorOnEnd;
	private int colorOffStart;
	private int colorOffEnd;
	private int colorSelectedStart;
	private int colorSelectedEnd;
	private int strokeColor;
	private int strokeWidth;
	private float cornerRadius;
	private int textStyle;
	private int buttonPaddingTop;
	private int buttonPaddingBottom;

	private List<TextView> buttons = new ArrayList<TextView>();
	/**
	 * -1 means no button is pressed; an index outside the buttons also leaves every button
	 * unselected.
	 */
	private int pusedIndex = -1;
	private OnClickListenerButtonGroup onClickListener;

	public ButtonGroup(Context context) {
		super(context);
		init(context, null);
	}

	public ButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		float density = context.getResources().getDisplayMetrics().density;
		// From the one-argument constructor attrs is null, and every value falls back to the
		// defaults below.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonGroup);
		colorOnStart = a.getColor(R.styleable.ButtonGroup_gradientColorOnStart, Color.rgb(0xd0, 0xd0, 0xd0));
		colorOnEnd = a.getColor(R.styleable.ButtonGroup_gradientColorOnEnd, Color.rgb(0xb8, 0xb8, 0xb8));
		colorOffStart = a.getColor(R.styleable.ButtonGroup_gradientColorOffStart, Color.WHITE);
		colorOffEnd = a.getColor(R.styleable.ButtonGroup_gradientColorOffEnd, Color.rgb(0xf0, 0xf0, 0xf0));
		colorSelectedStart = a.getColor(R.styleable.ButtonGroup_gradientColorSelectedStart, Color.rgb(0x4a, 0x9c, 0xe8));
		colorSelectedEnd = a.getColor(R.styleable.ButtonGroup_gradientColorSelectedEnd, Color.rgb(0x2f, 0x7f, 0xd0));
		strokeColor = a.getColor(R.styleable.ButtonGroup_strokeColor, Color.rgb(0x2f, 0x7f, 0xd0));
		// Defaults scale with density: at density 2 the border is 2 px, the corners 10 px and the
		// top and bottom padding 12 px each.
		strokeWidth = a.getDimensionPixelSize(R.styleable.ButtonGroup_strokeWidth, (int) density);
		cornerRadius = a.getDimension(R.styleable.ButtonGroup_cornerRadius, 5 * density);
		textStyle = a.getResourceId(R.styleable.ButtonGroup_textStyle, 0);
		buttonPaddingTop = a.getDimensionPixelSize(R.styleable.ButtonGroup_buttonPaddingTop, (int) (6 * density));
		buttonPaddingBottom = a.getDimensionPixelSize(R.styleable.ButtonGroup_buttonPaddingBottom, (int) (6 * density));
		a.recycle();
	}

	/**
	 * Appends one button per title, left to right. Indexes count from 0 over all buttons added.
	 */
	public void addButtons(String... titles) {
		for (String title : titles) {
			TextView button = new TextView(getContext());
			if (textStyle != 0) {
				button.setTextAppearance(getContext(), textStyle);
			} else {
				// The first matching state wins: white text on the selected button, dark grey on
				// the others.
				button.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected },
						new int[0] }, new int[] { Color.WHITE, Color.rgb(0x33, 0x33, 0x33) }));
			}
			button.setText(title);
			button.setGravity(Gravity.CENTER);
			button.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
			button.setClickable(true);
			// The index is taken before the add, so it equals this button's place in buttons.
			final int index = buttons.size();
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The selection changes before the listener runs, so the listener already sees
					// the new pressed button.
					setPusedButtonIndex(index);
					if (onClickListener != null) {
						onClickListener.onClick(index);
					}
				}
			});
			buttons.add(button);
			// Zero width with weight 1 gives every button an equal share of the row.
			addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Adding a button turns the old last button into a middle one, so every background is
		// rebuilt to move the rounded corners.
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setBackgroundDrawable(makeBackground(i));
			buttons.get(i).setSelected(i == pusedIndex);
		}
	}

	/**
	 * Shows the button at index as the pressed one. The listener is not told.
	 */
	public void setPusedButtonIndex(int index) {
		pusedIndex = index;
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setSelected(i == index);
		}
	}

	public void setOnClickListener(OnClickListenerButtonGroup onClickListener) {
		this.onClickListener = onClickListener;
	}

	private StateListDrawable makeBackground(int index) {
		StateListDrawable background = new StateListDrawable();
		// The pressed state is added first, so a touch shows over the selected look.
		background.addState(new int[] { android.R.attr.state_pressed },
				makeGradient(index, colorOnStart, colorOnEnd));
		background.addState(new int[] { android.R.attr.state_selected },
				makeGradient(index, colorSelectedStart, colorSelectedEnd));
		background.addState(new int[0], makeGradient(index, colorOffStart, colorOffEnd));
		return background;
	}

	/**
	 * Only the outer corners of the first and the last button are rounded.
	 */
	private GradientDrawable makeGradient(int index, int startColor, int endColor) {
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { startColor, endColor });
		float left = index == 0 ? cornerRadius : 0;
		float right = index == buttons.size() - 1 ? cornerRadius : 0;
		// Radii go in x,y pairs from top-left clockwise. With three buttons, index 0 rounds only
		// its left corners, index 2 only its right corners and index 1 none; a lone button rounds
		// all four.
		gradient.setCornerRadii(new float[] { left, left, right, right, right, right, left, left });
		gradient.setStroke(strokeWidth, strokeColor);
		return gradient;
	}
}
