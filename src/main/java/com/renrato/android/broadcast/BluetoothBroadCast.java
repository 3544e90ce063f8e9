/*
 * Starts or stops the shared Bluetooth sign-in singleton in response to system Bluetooth
 * broadcasts. A device link coming up starts the service connection when Bluetooth use is allowed
 * and the adapter reports enabled, and a link dropping stops it.
 */
package com.renrato.android.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.PreferencesUtil;

public class BluetoothBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
			if (BluetoothSignUtils.getInstance().isCanUseBluetooth()
					&& BluetoothSignUtils.getInstance().isBluetoothEnabled()) {
				BluetoothSignUtils.getInstance().connectToService(context);
			}
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
			BluetoothSignUtils.getInstance().stopBluetooth();
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {

			// On an adapter state change nothing happens unless Bluetooth use is permitted, and
			// reconnecting additionally requires the stored Bluetooth on/off preference to be on;
			// an adapter that is not enabled stops the service.
			if (BluetoothSignUtils.getInstance().isCanUseBluetooth()) {
				if (BluetoothSignUtils.getInstance().isBluetoothEnabled()) {
					if(PreferencesUtil.getBlueToothOnOff()){
						BluetoothSignUtils.getInstance().connectToService(context);
					}
				} else {
					BluetoothSignUtils.getInstance().stopBluetooth();
				}
			}
		}
	}

}
