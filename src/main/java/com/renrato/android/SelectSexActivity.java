/*
 * Shows one wheel of sex labels and returns the chosen label under "value" and its integer id
 * under "id". Labels and ids come from parallel arrays in CommonUtils. The change listener and the
 * read-back after positioning set both from the same wheel position.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renrato.android.util.CommonUtils;

import java.util.Arrays;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectSexActivity extends Activity {
	
	private Button mBtnOK;
	private Button mBtnCancel;
	
	private String[] typeValues;
	/**
	 * Parallel to typeValues. The id is an int, so "id" is sent as an int extra, unlike the string
	 * ids in SelectRelationshipActivity.
	 */
	private int[] typeIDs;
	private String mCurValue;
	/**
	 * Set from the wheel position before the result is sent; it holds the int default of 0 until
	 * then.
	 */
	private int mCurID;
	
	private View.OnClickListener mOnOKClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("value", mCurValue);
			intent.putExtra("id", mCurID);
			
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
        
		Intent intent = getIntent();
		
		typeValues = CommonUtils.sexTypeValues;
		typeIDs = CommonUtils.sexTypeIDs;
		
		mCurValue = intent.getStringExtra("value");
		// An empty incoming label falls back to the first entry, which findValue then finds at
		// position 0.
		if (mCurValue.isEmpty()) {
			mCurValue = typeValues[0];
			mCurID = typeIDs[0];
		}
		
		final WheelView wheelType = (WheelView) findViewById(R.id.single_wheel_select);
        ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(this, typeValues);
        wheelType.setViewAdapter(unitsAdapter);
        wheelType.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Label and id are taken from the same index so they stay matched.
				mCurValue = typeValues[newValue];
				mCurID = typeIDs[newValue];
			}
		});
        
        // Moving to the matching entry fires onChanged only when the item changes, so value and id
        // are also read back from the shown item. indexOf returns -1 when the label is absent.
        wheelType.setCurrentItem(findValue(mCurValue));
        int shownItem = wheelType.getCurrentItem();
        mCurValue = typeValues[shownItem];
        mCurID = typeIDs[shownItem];
	
	}
	
	
	/**
	 * Exact-match lookup of a label in typeValues via List.indexOf; if labels repeat, the first
	 * match wins.
	 */
	private int findValue(String value) {
		
		int rtnValue = Arrays.asList(typeValues).indexOf(value);
		
		return rtnValue;
		
	}

}
