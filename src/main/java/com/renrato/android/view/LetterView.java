package com.renrato.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrato.android.friends.moble.Temper;

import java.util.HashMap;
import java.util.List;

/**
 * The A-Z index beside the contacts list. The top entry stands for the search row, "#" for names
 * that start with no letter. Touching or sliding over an entry reports its letter.
 */
public class LetterView extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private static final String SEARCH = "↑";
	private static final String[] LETTERS = { SEARCH, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private int offset;
	private int choose = -1;
	private Paint paint = new Paint();

	public LetterView(Context context) {
		super(context);
	}

	public LetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * Added to every position setItems records, for lists with rows before the first item.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Indexes a list sorted by letter: each letter maps to the position of its first item.
	 */
	public void setItems(List<Temper> items) {
		alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < items.size(); i++) {
			String letter = items.get(i).getSortLetters();
			if (!alphaIndexer.containsKey(letter)) {
				alphaIndexer.put(letter, i + offset);
			}
		}
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	/**
	 * The position of the letter's first item, or -1 when no item has it.
	 */
	public int getAlphaPosition(String letter) {
		Integer position = alphaIndexer.get(letter);
		return position == null ? -1 : position;
	}

	/**
	 * True for the search entry and for every letter some item has.
	 */
	public boolean hasAlpha(String letter) {
		return isSearchString(letter) || alphaIndexer.containsKey(letter);
	}

	public boolean isSearchString(String letter) {
		return SEARCH.equals(letter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (choose != -1) {
			canvas.drawColor(Color.argb(0x40, 0, 0, 0));
		}
		int width = getWidth();
		float singleHeight = (float) getHeight() / LETTERS.length;
		paint.setAntiAlias(true);
		paint.setTextSize(Math.min(singleHeight * 0.8f, 12 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x2f, 0x7f, 0xd0) : Color.rgb(0x66, 0x66, 0x66));
			paint.setFakeBoldText(i == choose);
			float x = (width - paint.measureText(LETTERS[i])) / 2;
			float y = singleHeight * i + (singleHeight - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			break;
		}
		return true;
	}
}
