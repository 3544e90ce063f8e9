package com.zalvania.sdk.service;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;

import java.util.List;

/**
 * Keeps the beacons of every ranging scan in the service and broadcasts them.
 */
public class RangingListenerImpl implements ZalvaNiaManager.RangingListener {
	
	private final BRTScanningService service;
	
	public RangingListenerImpl(BRTScanningService service) {
		this.service = service;
	}

	@Override
	public void onBeaconsDiscovered(BRTRegion region, List<ZalvaNia> beacons) {
		BRTScanningService.broadcastBeacons(service, beacons);
	}// End of onBeaconsDiscovered(BRTRegion region, List<ZalvaNia> beacons)
}
