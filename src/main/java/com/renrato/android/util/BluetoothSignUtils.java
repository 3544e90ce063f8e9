package com.renrato.android.util;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.notification.IBeaconSignNotificationBuilder;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.service.BRTScanningService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth sign-in: scans for iBeacons through BRTScanningService, asks the server about each
 * beacon found, and for a beacon of a circle's sign-in shows a notification that opens its
 * sign-in page (SignInfoActivity).
 */
public class BluetoothSignUtils {

	/**
	 * The request code of the "turn Bluetooth on" screen; SettingsActivity takes its result under
	 * it.
	 */
	public static final int REQUEST_ENABLE_BLUETOOTH = 1234;

	/**
	 * What BRTScanningService broadcasts after each scan, with the beacons under DATA_LIST.
	 */
	private static final String ACTION_SCAN = "com.zalvania.sdk.message.scan";
	private static final String DATA_LIST = "DATA_LIST";

	/**
	 * Ranging (0), over a region that takes any beacon.
	 */
	private static final int TYPE_SCAN_RANGING = 0;
	private static final String REGION_ID = "rid";

	private static BluetoothSignUtils instance;

	private BroadcastReceiver scanReceiver;

	/**
	 * The beacons asked about since the scan started, so each is asked once per scan and the
	 * scans every few seconds raise no second notification.
	 */
	private Set<String> askedMacs = new HashSet<String>();

	private BluetoothSignUtils() {
	}

	public static synchronized BluetoothSignUtils getInstance() {
		if (instance == null) {
			instance = new BluetoothSignUtils();
		}
		return instance;
	}

	/**
	 * True on a device with Bluetooth Low Energy (API 18 and up), which beacon scanning needs.
	 */
	public boolean isCanUseBluetooth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
				|| BluetoothAdapter.getDefaultAdapter() == null) {
			return false;
		}
		return MingxinpianApp.getInstance().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * With Bluetooth on, starts the scan and returns true. Otherwise asks the user to turn it on
	 * and returns false; the answer comes back to the activity's onActivityResult under
	 * REQUEST_ENABLE_BLUETOOTH.
	 */
	public boolean startUseBluetooth(Activity activity) {
		if (isBluetoothEnabled()) {
			connectToService(activity);
			return true;
		}
		activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
				REQUEST_ENABLE_BLUETOOTH);
		return false;
	}

	/**
	 * Listens for scan results and starts the scanning service. Calling it again while scanning
	 * keeps the one listener.
	 */
	public synchronized void connectToService(Context context) {
		Context appContext = context.getApplicationContext();
		if (scanReceiver == null) {
			scanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ArrayList<ZalvaNia> beacons = intent.getParcelableArrayListExtra(DATA_LIST);
					if (beacons != null) {
						for (ZalvaNia beacon : beacons) {
							onBeaconFound(context, beacon.getMacAddress());
						}
					}
				}
			};
			appContext.registerReceiver(scanReceiver, new IntentFilter(ACTION_SCAN));
		}
		Intent intent = new Intent(appContext, BRTScanningService.class);
		intent.putExtra("TYPE_SCAN", TYPE_SCAN_RANGING);
		intent.putExtra("TYPE_REGION", new BRTRegion(REGION_ID, null, null, null, null));
		appContext.startService(intent);
	}

	/**
	 * Stops the scanning service and the listening.
	 */
	public synchronized void stopBluetooth() {
		Context appContext = MingxinpianApp.getInstance();
		appContext.stopService(new Intent(appContext, BRTScanningService.class));
		if (scanReceiver != null) {
			appContext.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
		askedMacs.clear();
	}

	/**
	 * Asks the server what the beacon is for (UrlConfig.BLUETOOTH_SIGN_URL, by ibeacon_mac). An
	 * answer without an error code belongs to a sign-in: its content becomes the notification's
	 * text, and the notification opens the sign-in page of that beacon.
	 */
	private void onBeaconFound(final Context context, final String mac) {
		synchronized (this) {
			if (TextUtils.isEmpty(mac) || !askedMacs.add(mac)) {
				return;
			}
		}
		AjaxParams params = new AjaxParams();
		params.put("ibeacon_mac", mac);
		params.put("token", PreferencesUtil.getAuthToken());
		params.put("client", "android");
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.addHeader("Cookie", ParserUtil.getCookieValue(PreferencesUtil.getAuthToken()));
		finalHttp.post(UrlConfig.getWebPath(UrlConfig.BLUETOOTH_SIGN_URL), params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject result = new JSONObject(t);
							if (result.optInt("error_code", 0) != 0) {
								return;
							}
							Notification notification = new IBeaconSignNotificationBuilder(context)
									.setMessage(mac, result.optString("content", null)).create();
							ApplicationUtil.getNotificationService().notify(
									MingxinpianApp.IBEACON_SIGN_NOTICE, notification);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Not known now: asked again at the next scan.
						synchronized (BluetoothSignUtils.this) {
							askedMacs.remove(mac);
						}
					}
				});
	}
}
