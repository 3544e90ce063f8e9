/*
 * Reads device identity and screen width through the application context's system services.
 */
package com.renrato.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.renrato.android.application.MingxinpianApp;

/*
 *	获取手机的信息
 */
public class MobileUtil 
{
	private static final String NOT_MOBILE_DEVICE_ID="000000000000000";
	private static int displayWidth;
	
	public static final TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager)MingxinpianApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static final String getDeviceId()
	{
		return getTelephonyManager().getDeviceId();
	}
	
	public static final String getSubscriberId()
	{
		return getTelephonyManager().getSubscriberId();
	}
	
	public static final boolean isMobilePhone()
	{
		String deviceId=getDeviceId();
		// A null id, or one equal to NOT_MOBILE_DEVICE_ID, counts as not a phone.
		return deviceId!=null&&!deviceId.equals(NOT_MOBILE_DEVICE_ID);
	}
	
	private static Display getCurrentDisplay()
	{
		WindowManager wm=(WindowManager)MingxinpianApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	public static int getDisplayWidth() {
		// Zero marks a width not yet read. The first call stores the default display's width, and
		// later calls return that stored value unchanged.
		if(displayWidth==0)
			displayWidth=getCurrentDisplay().getWidth();
		return displayWidth;
	}
}
