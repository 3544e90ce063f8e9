/*
 * Lets the user pick yes or no on a single wheel and returns both the shown label and its boolean.
 * typeValues and typeIDs are parallel arrays, with index 0 for yes/true and index 1 for no/false,
 * and findValue maps a boolean to that index. The incoming "current" flag, false when absent, sets
 * the starting position. The change listener keeps mCurValue and mCurID in step with the wheel.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectYesNoActivity extends Activity {
	private String[] typeValues;
	private boolean[] typeIDs;
	private boolean mCurID;
	private String mCurValue;
	private Button mBtnOK;
	private Button mBtnCancel;
	private OnClickListener mOnOKClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("value", mCurValue);
			intent.putExtra("id", mCurID);
			setResult(RESULT_OK, intent);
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
		// The order of these labels must match typeIDs and findValue.
		typeValues = new String[] { getString(R.string.yes),
				getString(R.string.no) };
		typeIDs = new boolean[] { true, false };
		mCurID = getIntent().getBooleanExtra("current", false);

		WheelView wheelType = (WheelView) findViewById(R.id.single_wheel_select);
		ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(
				this, typeValues);
		wheelType.setViewAdapter(unitsAdapter);

		wheelType.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// This listener is added before the initial setCurrentItem, so it may also run for
				// the starting position.
				mCurValue = typeValues[newValue];
				mCurID = typeIDs[newValue];
			}
		});
		wheelType.setCurrentItem(findValue(mCurID));
		// Set directly so that mCurValue is not left null when no change event fires for the
		// starting position, for example when that position is the one the wheel already shows.
		mCurValue = typeValues[findValue(mCurID)];
	}

	/**
	 * Returns 0 for true and 1 for false, the positions of yes and no in typeValues.
	 */
	private int findValue(boolean id) {
		if(id){
			return 0;
		}else{
			return 1;
		}
	}
}
