/*
 * Lets the user choose a school type from three localized labels on a single wheel, and returns
 * the chosen label under "type". The incoming "type" extra picks the starting position. After
 * that, the change listener keeps mCurType equal to the label under the wheel.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectSchoolTypeActivity extends Activity {
	
	private Button mBtnOK;
	private Button mBtnCancel;
	
	private String[] typeValues;
	/**
	 * Holds the label itself rather than an index, so the result is the localized string as shown.
	 */
	private String mCurType;
	
	private View.OnClickListener mOnOKClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("type", mCurType);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
		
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
        
		
		// This order sets the wheel positions: 0 high school, 1 university, 2 graduate, each
		// loaded from its string resource.
		typeValues = new String[]{getString(R.string.high_school), getString(R.string.university), getString(R.string.graduate)};
		
		mCurType = getIntent().getStringExtra("type");
		// A null extra and an empty one both start at the first label.
		if (TextUtils.isEmpty(mCurType)) {
			mCurType = typeValues[0];
		}
		
		final WheelView wheelType = (WheelView) findViewById(R.id.single_wheel_select);
        ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(this, typeValues);
        wheelType.setViewAdapter(unitsAdapter);
        wheelType.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mCurType = typeValues[newValue];
			}
		});
        
        // indexOf returns -1 when the incoming type is not one of the three labels; the first type is used then.
        int curIndex = findValue(mCurType);
        if (curIndex < 0) {
        	curIndex = 0;
        	mCurType = typeValues[0];
        }
        // mCurType already equals typeValues[curIndex] here, so the result is correct even if
        // moving to the current item fires no change.
        wheelType.setCurrentItem(curIndex);
	
	}
	
	
	/**
	 * Exact-match lookup, so a label that differs in language or spacing is not found.
	 */
	private int findValue(String value) {
		
		int rtnValue = Arrays.asList(typeValues).indexOf(value);
		
		return rtnValue;
		
	}

}
