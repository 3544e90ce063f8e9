package com.zalvania.sdk.service;

import android.os.RemoteException;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.utils.L;

/**
 * Starts ranging the service's region once the beacon manager is ready.
 */
public class ConnectionCallback implements ZalvaNiaManager.ServiceReadyCallback {
	
	private final BRTScanningService service;
	
	private final boolean monitor;
	
	public ConnectionCallback(BRTScanningService service) {
		this(service, false);
	}
	
	/**
	 * With monitor set it starts monitoring in place of ranging (MonitorConnectionCallback).
	 */
	ConnectionCallback(BRTScanningService service, boolean monitor) {
		this.service = service;
		this.monitor = monitor;
	}

	@Override
	public void onServiceReady() {
		// A start intent without TYPE_REGION leaves no region; the service's own default covers every beacon.
		if( service.region == null ) {
			service.region = new BRTRegion("rid", null, null, null, null);
		}
		try {
			if( monitor ) {
				service.beaconManager.startMonitoring(service.region);
			} else {
				service.beaconManager.startRanging(service.region);
			}
			BRTScanningService.markStarted(service);
		} catch (RemoteException e) {
			L.d("ZalvaNiaManager " + (monitor ? "startMonitoring" : "startRanging") + " Exception:" + e.getMessage());
		}
	}// End of onServiceReady()
}
