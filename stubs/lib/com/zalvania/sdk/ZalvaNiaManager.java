/*
 * Plain stand-in for the zalvania beacon SDK (a Bluetooth device SDK), written for this project from
 * its caller com.zalvania.sdk.service.BRTScanningService.
 * It scans through the platform's Bluetooth LE scanner in cycles (scan for the scan period, then
 * wait), keeps each device whose advertisement is an iBeacon frame or carries the beacon signature
 * that the tree's BeaconPacketUtils knows, and at the end of each scan hands the beacons of each
 * ranged region to the ranging listener and reports entering or leaving each monitored region to
 * the monitoring listener. connect() needs no remote service here and reports ready at once. With no
 * Bluetooth adapter, or with Bluetooth off, it finds nothing and calls no listener.
 * The app needs the Bluetooth scan permissions (BLUETOOTH, BLUETOOTH_ADMIN, BLUETOOTH_SCAN,
 * ACCESS_FINE_LOCATION) for the scanner to run.
 */
package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.zalvania.sdk.utils.BeaconPacketUtils;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZalvaNiaManager {

	/**
	 * Told when the manager is ready to range and monitor.
	 */
	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	/**
	 * Gets the beacons of a ranged region at the end of every scan, an empty list when none was seen.
	 */
	public interface RangingListener {
		void onBeaconsDiscovered(BRTRegion region, List<ZalvaNia> beacons);
	}

	/**
	 * Told when the first beacon of a monitored region is seen, and when a scan no longer sees any.
	 */
	public interface MonitoringListener {
		void onEnteredRegion(BRTRegion region, List<ZalvaNia> beacons);

		void onExitedRegion(BRTRegion region);
	}

	private final Context context;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private long scanPeriod = 1000;

	private long waitPeriod = 0;

	private RangingListener rangingListener;

	private MonitoringListener monitoringListener;

	private boolean connected;

	private boolean cycling;

	private BluetoothLeScanner scanner;

	private final List<BRTRegion> rangedRegions = new ArrayList<BRTRegion>();

	private final List<BRTRegion> monitoredRegions = new ArrayList<BRTRegion>();

	private final Set<BRTRegion> enteredRegions = new HashSet<BRTRegion>();

	/** Beacons seen in the current scan, by MAC address; scan results arrive on the main thread. */
	private final Map<String, ZalvaNia> found = new LinkedHashMap<String, ZalvaNia>();

	public ZalvaNiaManager(Context context) {
		this.context = context;
	}

	public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
		this.scanPeriod = scanPeriodMillis;
		this.waitPeriod = waitTimeMillis;
	}

	public void setRangingListener(RangingListener listener) {
		this.rangingListener = listener;
	}

	public void setMonitoringListener(MonitoringListener listener) {
		this.monitoringListener = listener;
	}

	public void connect(final ServiceReadyCallback callback) {
		connected = true;
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (connected) {
					callback.onServiceReady();
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		rangedRegions.clear();
		monitoredRegions.clear();
		enteredRegions.clear();
		stopCycle();
	}

	public void startRanging(BRTRegion region) throws RemoteException {
		if (!rangedRegions.contains(region)) {
			rangedRegions.add(region);
		}
		startCycle();
	}

	public void stopRanging(BRTRegion region) throws RemoteException {
		rangedRegions.remove(region);
		stopCycleIfIdle();
	}

	public void startMonitoring(BRTRegion region) throws RemoteException {
		if (!monitoredRegions.contains(region)) {
			monitoredRegions.add(region);
		}
		startCycle();
	}

	public void stopMonitoring(BRTRegion region) throws RemoteException {
		monitoredRegions.remove(region);
		enteredRegions.remove(region);
		stopCycleIfIdle();
	}

	private void startCycle() {
		if (!connected || cycling) {
			return;
		}
		cycling = true;
		handler.post(scanStart);
	}

	private void stopCycleIfIdle() {
		if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
			stopCycle();
		}
	}

	private void stopCycle() {
		cycling = false;
		handler.removeCallbacks(scanStart);
		handler.removeCallbacks(scanEnd);
		stopScan();
	}

	private void stopScan() {
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			scanner = null;
		}
	}

	private BluetoothLeScanner leScanner() {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
		// getBluetoothLeScanner() is null while Bluetooth is off.
		return adapter != null ? adapter.getBluetoothLeScanner() : null;
	}

	private final Runnable scanStart = new Runnable() {

		@Override
		public void run() {
			if (!cycling) {
				return;
			}
			BluetoothLeScanner leScanner = leScanner();
			if (leScanner == null) {
				L.d("ZalvaNiaManager: no Bluetooth LE scanner, nothing is found");
				cycling = false;
				return;
			}
			found.clear();
			scanner = leScanner;
			scanner.startScan(scanCallback);
			handler.postDelayed(scanEnd, scanPeriod);
		}
	};

	private final Runnable scanEnd = new Runnable() {

		@Override
		public void run() {
			stopScan();
			List<ZalvaNia> beacons = new ArrayList<ZalvaNia>(found.values());
			found.clear();
			deliver(beacons);
			if (cycling) {
				handler.postDelayed(scanStart, waitPeriod);
			}
		}
	};

	private void deliver(List<ZalvaNia> beacons) {
		for (BRTRegion region : new ArrayList<BRTRegion>(rangedRegions)) {
			if (rangingListener != null) {
				rangingListener.onBeaconsDiscovered(region, inRegion(region, beacons));
			}
		}
		for (BRTRegion region : new ArrayList<BRTRegion>(monitoredRegions)) {
			List<ZalvaNia> inside = inRegion(region, beacons);
			if (!inside.isEmpty() && enteredRegions.add(region)) {
				if (monitoringListener != null) {
					monitoringListener.onEnteredRegion(region, inside);
				}
			} else if (inside.isEmpty() && enteredRegions.remove(region)) {
				if (monitoringListener != null) {
					monitoringListener.onExitedRegion(region);
				}
			}
		}
	}

	private static List<ZalvaNia> inRegion(BRTRegion region, List<ZalvaNia> beacons) {
		List<ZalvaNia> inside = new ArrayList<ZalvaNia>();
		for (ZalvaNia beacon : beacons) {
			if (region.matches(beacon)) {
				inside.add(beacon);
			}
		}
		return inside;
	}

	private final ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ZalvaNia beacon = beacon(result);
			if (beacon != null) {
				found.put(beacon.macAddress, beacon);
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			L.d("ZalvaNiaManager: scan failed, error " + errorCode);
		}
	};

	/**
	 * The beacon an advertisement describes, or null when it is neither an iBeacon frame
	 * (manufacturer data of company 0x004C starting 0x02 0x15: UUID, major, minor, measured power)
	 * nor a record with the beacon signature.
	 */
	private static ZalvaNia beacon(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] bytes = record != null ? record.getBytes() : null;
		if (bytes == null) {
			return null;
		}
		String mac = result.getDevice().getAddress();
		int i = 0;
		while (i + 1 < bytes.length) {
			int length = bytes[i] & 0xff;
			if (length == 0) {
				break;
			}
			int type = bytes[i + 1] & 0xff;
			int d = i + 2;
			if (type == 0xff && length >= 26 && d + 25 <= bytes.length
					&& (bytes[d] & 0xff) == 0x4c && bytes[d + 1] == 0x00
					&& bytes[d + 2] == 0x02 && bytes[d + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder(36);
				for (int k = 0; k < 16; k++) {
					if (k == 4 || k == 6 || k == 8 || k == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02X", bytes[d + 4 + k]));
				}
				int major = ((bytes[d + 20] & 0xff) << 8) | (bytes[d + 21] & 0xff);
				int minor = ((bytes[d + 22] & 0xff) << 8) | (bytes[d + 23] & 0xff);
				return new ZalvaNia(mac, result.getRssi(), uuid.toString(), major, minor, bytes[d + 24]);
			}
			i += length + 1;
		}
		if (BeaconPacketUtils.containsBeaconSignature(bytes)) {
			return new ZalvaNia(mac, result.getRssi(), null, 0, 0, 0);
		}
		return null;
	}
}
