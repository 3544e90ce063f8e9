/*
 * Lets the user pick one of four fixed blood type strings on a wheel and returns the choice. The
 * incoming "value" extra sets the starting position, and the change listener keeps mCurValue in
 * step with the wheel. OK returns mCurValue under "value" with RESULT_OK, while Cancel goes
 * through onBackPressed without setting a result.
 */
package com.renrato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectBloodTypeActivity extends Activity {
	
	private Button mBtnOK;
	private Button mBtnCancel;
	
	private String[] typeValues;
	private String mCurValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_wheel_select_activity);
        
        mBtnOK = (Button) findViewById(R.id.single_wheel_select_ok);
        mBtnOK.setOnClickListener(mOnOKClickListener);
        mBtnCancel = (Button) findViewById(R.id.single_wheel_select_cancel);
        mBtnCancel.setOnClickListener(mOnCancelClickListener);
        
        typeValues = new String[]{"O", "A", "B", "AB"};
        mCurValue = getIntent().getStringExtra("value");
        // An empty extra starts the wheel at "O", the first entry.
        if(mCurValue.isEmpty()) mCurValue = typeValues[0];
        
        WheelView wheelType = (WheelView) findViewById(R.id.single_wheel_select);
		ArrayWheelAdapter<String> unitsAdapter = new ArrayWheelAdapter<String>(this, typeValues);
		wheelType.setViewAdapter(unitsAdapter);
		wheelType.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is a wheel index, for example 3 gives "AB".
				mCurValue = typeValues[newValue];
			}
		});
		
		wheelType.setCurrentItem(findValue(mCurValue));
    }
    
    private View.OnClickListener mOnOKClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("value", mCurValue);
			setResult(RESULT_OK, intent);

			finish();
		}
	};
	
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The default back handling finishes the activity with no result set, which the caller
			// receives as RESULT_CANCELED.
			onBackPressed();
		}
	};
	
	private int findValue(String value) {
		// This is an exact, case-sensitive match: "B" gives 2, and a string not in the list gives
		// -1.
		int rtnValue = Arrays.asList(typeValues).indexOf(value);
		return rtnValue;
	}
}
