/*
 * Builds a year list whose first entry is a "so far" label and whose remaining entries run from
 * the current year down to 1901, shows it on a wheel, and reports the chosen entry. mKeys and
 * mValues are parallel arrays: each wheel position maps to a display label in mValues and a
 * numeric year in mKeys, with 0 standing for the "so far" entry. onCreate fills both arrays before
 * the adapter is built and positions the wheel from the incoming "year" int through indexOfValue.
 * The change listener then keeps mCurYear equal to mKeys at the current position, and OK returns
 * both the label and the number.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

//输入记录年份
public class SelectYearActivity2 extends Activity {
	private int[] mKeys;// 年
	private String[] mValues;// 年显示
	private int mCurYear;
	private Button mBtnOK;
	private Button mBtnCancel;
	private WheelView wheelYear;
	private final  int BASE_YEAR = 1900;
	private OnClickListener mOnOKClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// This is the label at the current position, so "so far" is returned as its localized
			// text while year_int carries 0.
			intent.putExtra("year_string", mValues[wheelYear.getCurrentItem()]);
			intent.putExtra("year_int", mCurYear);
			setResult(RESULT_OK,intent);
			finish();
		}
	};
	private OnClickListener mOnCancelClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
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

		// mCurYear holds the calendar year only long enough to size and fill the arrays; it is
		// overwritten with the incoming year further down.
		mCurYear = Calendar.getInstance().get(Calendar.YEAR);
		// There is one slot per year from 1901 to the current year, plus the "so far" slot; in
		// 2024 that gives 124 + 1 = 125 entries.
		mValues = new String[mCurYear - BASE_YEAR + 1];
		mValues[0] = getString(R.string.so_far);
		mKeys = new int[mCurYear - BASE_YEAR + 1];
		mKeys[0] = 0;
		for (int i = 1; i < mCurYear - BASE_YEAR + 1; i++) {
			// Position i shows the year current - i + 1, so i = 1 is the current year and the last
			// index holds 1901.
			mValues[i] = String.valueOf(mCurYear - i + 1);
			mKeys[i] = mCurYear - i + 1;
		}

		wheelYear = (WheelView)findViewById(R.id.single_wheel_select);
		ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(this, mValues);
		wheelYear.setViewAdapter(unitsAdapter);
		mCurYear = getIntent().getIntExtra("year", 0);
		// A missing extra gives 0, which keeps the "so far" choice; any other year at or below
		// 1900 is raised to 1901, the oldest year on the list.
		if (mCurYear <= BASE_YEAR && mCurYear != 0) {
			mCurYear = BASE_YEAR + 1;
		}
		// A year that is not in mKeys, such as one after the current year, falls back to position
		// 0.
		wheelYear.setCurrentItem(indexOfValue(mCurYear));
		addChangingListener(wheelYear, "year");
        
	    OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	mCurYear = mKeys[newValue];
            }
        };
        
        wheelYear.addChangingListener(wheelListener);
        
        OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        wheelYear.addClickingListener(click);
	}
	
    /**
     * Index of the given year in mKeys, or 0 if it is not found.
     */
    protected int indexOfValue(int v) {
        // Starting at 0 means that both "not found" and the key 0 land on the "so far" entry.
        int rtn = 0;
        for (int i = 0; i < mKeys.length; i++) {
            if (mKeys[i] == v) {
            	rtn = i;
                break;
            }
        }
        return rtn;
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
