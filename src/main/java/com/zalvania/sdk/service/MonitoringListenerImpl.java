package com.zalvania.sdk.service;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.utils.L;

import java.util.List;

/**
 * Keeps and broadcasts the beacons found on entering the monitored region, and logs leaving it.
 */
public class MonitoringListenerImpl implements ZalvaNiaManager.MonitoringListener {
	
	private final BRTScanningService service;
	
	public MonitoringListenerImpl(BRTScanningService service) {
		this.service = service;
	}

	@Override
	public void onEnteredRegion(BRTRegion region, List<ZalvaNia> beacons) {
		BRTScanningService.broadcastBeacons(service, beacons);
	}// End of onEnteredRegion(BRTRegion region, List<ZalvaNia> beacons)

	@Override
	public void onExitedRegion(BRTRegion region) {
		L.d("MonitoringListenerImpl:onExitedRegion()");
	}// End of onExitedRegion(BRTRegion region)
}
