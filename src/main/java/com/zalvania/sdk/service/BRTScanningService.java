/*
 * Runs beacon scanning as a started service. onCreate flags background mode in shared preferences
 * and builds a ZalvaNiaManager, onStartCommand picks ranging or monitoring for the requested
 * region and connects with a matching callback, and onDestroy stops both and disconnects. Scan
 * results leave through broadcastBeacons, which sends them as a "DATA_LIST" extra. markStarted
 * sets the started flag that keeps a repeated start command from connecting again.
 */
package com.zalvania.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalvania.sdk.ZalvaNia;
import com.zalvania.sdk.ZalvaNiaManager;
import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.utils.L;

import java.util.ArrayList;
import java.util.List;

public class BRTScanningService extends Service {
	public static final String SERVICE_TAG = BRTScanningService.class.getName();
	
	ZalvaNiaManager beaconManager;
	
	ArrayList<ZalvaNia> beacons;
	
	boolean started = false;
	
	private SharedPreferences preferences;
	
	BRTRegion region;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		L.d("BRTScanningService:onCreate()");
		getApplication();
		
		preferences = getSharedPreferences("BACKGROUNDSERVICE", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("ISBACKGROUND", true).commit();
		
		beaconManager = new ZalvaNiaManager(getApplicationContext());
		beaconManager.setForegroundScanPeriod(1000, 15000);
		
        super.onCreate();
	}// End of onCreate


	@Override
	public void onDestroy() {
		
		try{
			
			beaconManager.stopRanging(region);
			beaconManager.stopMonitoring(region);
			
			started = false;
		}catch(RemoteException e){
			L.d("ZalvaNiaManager disconnect Exception:" + e.getMessage());
			e.printStackTrace();
		}
		
		// disconnect sits outside the try, so it runs even when stopping ranging or monitoring
		// threw RemoteException.
		beaconManager.disconnect();
		L.i("BRTScanningService.onDestory()");
		
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int type = 0;
		if( intent != null )
		{
			type = intent.getIntExtra("TYPE_SCAN", 0);
			region = intent.getParcelableExtra("TYPE_REGION");
		}
		else
		{

			// A null intent comes when the system restarts this sticky service; a default region
			// with id "rid" and null remaining fields is then used.
			region = new BRTRegion("rid", null, null, null, null);
		}
		// TYPE_SCAN 0 (also the default) and 1 both start ranging, 2 starts monitoring, and any
		// other value connects nothing.
		switch (type) 
		{
			case 0:
				if( !started ) {
					startRanging();
				}
				break;
			case 1:
				if( !started ) {
					startRanging();
				}
				break;
			case 2:
				if( !started ) {

					beaconManager.setMonitoringListener( new MonitoringListenerImpl( BRTScanningService.this ) );
		
					beaconManager.connect( new MonitorConnectionCallback( BRTScanningService.this ) );
				}
				break;
		}

		// START_STICKY is passed in place of the system's flags argument.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}// End of onStartCommand(Intent intent, int flags, int startId)

	
	/**
	 * Registers the ranging listener and connects to the beacon manager.
	 */
	private void startRanging() {
		beaconManager.setRangingListener( new RangingListenerImpl(BRTScanningService.this) );
		beaconManager.connect( new ConnectionCallback( BRTScanningService.this ) );
	}// End of startRanging()
	
	/**
	 * Broadcasts the given beacons with the scan action.
	 */
	static void broadcastBeacons(BRTScanningService service, List list) {
		Intent intent = new Intent();
		intent.setAction("com.zalvania.sdk.message.scan");
		if( service.beacons != null ) {
			// The previous list is emptied and replaced by a fresh copy of list, and that copy is
			// put into the broadcast intent.
			service.beacons.clear();
		}
		service.beacons = new ArrayList<ZalvaNia>();
		service.beacons.addAll(list);
		intent.putParcelableArrayListExtra("DATA_LIST", service.beacons);
		service.sendBroadcast(intent);
	}// End of broadcastBeacons(BRTScanningService service, List list)
	
	static void markStarted(BRTScanningService service) {
		service.started = true;
	}// End of markStarted(BRTScanningService service)
	
}
