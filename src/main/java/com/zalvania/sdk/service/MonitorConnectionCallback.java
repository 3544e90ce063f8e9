package com.zalvania.sdk.service;

import android.os.RemoteException;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.utils.L;

/**
 * Starts monitoring the service's region once the beacon manager is ready.
 */
public class MonitorConnectionCallback implements ZalvaNiaManager.ServiceReadyCallback {
	
	private final BRTScanningService service;
	
	public MonitorConnectionCallback(BRTScanningService service) {
		this.service = service;
	}

	@Override
	public void onServiceReady() {
		// A start intent without TYPE_REGION leaves no region; the service's own default covers every beacon.
		if( service.region == null ) {
			service.region = new BRTRegion("rid", null, null, null, null);
		}
		try {
			service.beaconManager.startMonitoring(service.region);
			BRTScanningService.markStarted(service);
		} catch (RemoteException e) {
			L.d("ZalvaNiaManager startMonitoring Exception:" + e.getMessage());
		}
	}// End of onServiceReady()
}
