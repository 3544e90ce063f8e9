/*
 * Shows one wheel of years and seeds it from an incoming "year" string, or from the current year
 * when that string is empty or absent. mCurYear tracks the chosen year as the wheel moves. The OK
 * button returns that year, and Cancel leaves through the back-press path, so no extras are set.
 * Wheel positions and years are tied by index = year - BASE_YEAR: onCreate uses this to place the
 * wheel, and the change listener uses it to turn a position back into a year.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Single-wheel year picker covering 1900 to 2020 or the current year, whichever is later;
 * returns the chosen year as a String extra
 * "year".
 */
public class SelectYearActivity extends Activity {
	/**
	 * Selected year as a number; it becomes a String only when the result Intent is built.
	 */
	private int mCurYear;
	private Button mBtnOK;
	private Button mBtnCancel;
	/**
	 * First year on the wheel and the index offset, so the year 1985 sits at position 85.
	 */
	private final  int BASE_YEAR = 1900;
	private OnClickListener mOnOKClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("year", String.valueOf(mCurYear));
			setResult(RESULT_OK,intent);
			finish();
		}
	};
	private OnClickListener mOnCancelClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Default back handling finishes the activity, and since no result was set the caller
			// sees RESULT_CANCELED.
			onBackPressed();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_wheel_select_activity);

		mBtnOK = (Button) findViewById(R.id.single_wheel_select_ok);
		mBtnOK.setOnClickListener(mOnOKClickListener);
		mBtnCancel = (Button) findViewById(R.id.single_wheel_select_cancel);
		mBtnCancel.setOnClickListener(mOnCancelClickListener);

		final WheelView wheelYear = (WheelView)findViewById(R.id.single_wheel_select);
		// The upper bound is the later of 2020 and the current year, so in 2031 the wheel would
		// run from 1900 to 2031.
		wheelYear.setViewAdapter(new NumericWheelAdapter(this, BASE_YEAR,
				Math.max(2020, Calendar.getInstance().get(Calendar.YEAR))));

		String strYear = getIntent().getStringExtra("year");
		if (TextUtils.isEmpty(strYear)) {
			mCurYear = Calendar.getInstance().get(Calendar.YEAR);
		} else {
			// The extra must be a decimal number; a non-numeric string makes parseInt throw
			// NumberFormatException.
			mCurYear = Integer.parseInt(strYear);
		}
		// This placement happens before the listener below is added, so that listener does not run
		// for it; mCurYear already holds the starting value.
		wheelYear.setCurrentItem(mCurYear-BASE_YEAR);
        
		addChangingListener(wheelYear, "year");
        
	    OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	mCurYear = newValue + BASE_YEAR;
            }
        };
        
        wheelYear.addChangingListener(wheelListener);
        
        OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Tapping an item makes it the current one, with animation, so a tap selects a
                // year just as scrolling does.
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        wheelYear.addClickingListener(click);
	}
	
    /**
     * Adds an empty changing listener to the wheel; the label is not used.
     * @param wheel the wheel
     * @param label the wheel label
     */
    private void addChangingListener(final WheelView wheel, final String label) {
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
    }
}
