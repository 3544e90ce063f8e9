package com.zalvania.sdk.service;

/**
 * Starts monitoring the service's region once the beacon manager is ready: the work of
 * ConnectionCallback, with monitoring in place of ranging.
 */
public class MonitorConnectionCallback extends ConnectionCallback {
	
	public MonitorConnectionCallback(BRTScanningService service) {
		super(service, true);
	}
}
