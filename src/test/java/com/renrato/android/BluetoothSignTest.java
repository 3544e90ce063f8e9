/*
 * Drives the app's Bluetooth sign-in through Robolectric against TestBackend. Each test starts the
 * backend, turns on the LE feature and the adapter, signs a user in, and has a second account
 * create a circle bound to MAC. scanNear feeds the shadow LE scanner one result, runs the scanning
 * service the app started, and waits for its scan broadcast. signNotice reads back the
 * notification the app posts under MingxinpianApp.IBEACON_SIGN_NOTICE. The tests cover a
 * checked-in member who gets the notice and the sign page, a non-member who gets none after
 * granting the enable request, and adapter broadcasts starting and stopping BRTScanningService.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.SignInfoActivity;
import com.renrato.android.util.PreferencesUtil;
import com.zalvania.sdk.service.BRTScanningService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bluetooth sign-in: the settings toggle, the beacon scan, the sign-in notice and page. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSignTest {
	/**
	 * The setup binds this beacon address to the circle, and every scan here uses it, so each scan
	 * points at that circle.
	 */
	private static final String MAC = "AA:BB:CC:DD:EE:01";
	private Application app;
	private BluetoothAdapter adapter;
	private String token;
	/**
	 * The id comes back from circle/create as a string; it is parsed to an int only to bind the
	 * beacon in the store.
	 */
	private String circle;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		// Both the feature flag and the enabled adapter are set before any screen opens. The
		// second test shows that a disabled adapter makes the toggle ask for enabling instead.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		token = TestBackend.signedIn().token;
		// A different account owns the circle, so the signed-in user is a member only after a test
		// calls circle/checkin.
		String owner = TestBackend.account("secret2").token;
		circle = new JSONObject(TestBackend.apiAs(owner, "circle/create", "naturalName", "年会")).getString("id");
		TestBackend.store.setCircleBeacon(Integer.parseInt(circle), MAC);
	}

	/** With an iBeacon of the MAC in range, runs the scanning service the app started. */
	private void scanNear(String mac) throws Exception {
		// The 30-byte record holds the 9-byte head at 0..8, zeros at 9..28, and one byte set at
		// index 29.
		byte[] record = new byte[30];
		byte[] head = { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length); // then UUID, major, minor 0 and the power
		record[29] = (byte) 0xc5;
		shadowOf(adapter.getBluetoothLeScanner())
				.addScanResult(new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0));
		// The app must already have started the scanning service, through the toggle or a state
		// broadcast. The test takes it off the shadow's queue, asserts it, and then creates it and
		// sends it a start command by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BRTScanningService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BRTScanningService.class, started).create().startCommand(0, 1);
		// Waits until the service has broadcast the scan, so the result has reached the app before
		// the caller checks for the notice.
		TestBackend.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.zalvania.sdk.message.scan".equals(i.getAction())));
	}

	/**
	 * Returns null until the app posts under that id, so tests can both poll for the notice and
	 * assert that it is absent.
	 */
	private static Notification signNotice() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(MingxinpianApp.IBEACON_SIGN_NOTICE);
	}

	@Test
	public void aBeaconOfMyCircleOffersItsSignIn() throws Exception {
		// Checking in makes the user a member, which is the case where a beacon should raise the
		// notice.
		TestBackend.apiAs(token, "circle/checkin", "id", circle);
		SettingsActivity settings = TestBackend.openSettings();
		// The adapter is already on, so a single click switches the toggle on. Both the checkbox
		// and the stored preference show this.
		settings.findViewById(R.id.bluetooth_sign_layout).performClick();
		assertTrue(((CheckBox) settings.findViewById(R.id.bluetooth_checkbox)).isChecked());
		assertTrue(PreferencesUtil.getBlueToothOnOff());
		scanNear(MAC);
		TestBackend.waitFor(() -> signNotice() != null);

		// Unwraps the Intent saved in the notice's PendingIntent and builds the sign page from it,
		// as a tap would.
		Intent open = shadowOf(signNotice().contentIntent).getSavedIntent();
		SignInfoActivity sign = Robolectric.buildActivity(SignInfoActivity.class, open).setup().get();
		String url = shadowOf(sign.getWebView()).getLastLoadedUrl();
		// The URL must carry the scanned MAC and a token after the page path; the token's value
		// itself is not checked.
		assertTrue(url, url.startsWith(UrlConfig.getWebPath(UrlConfig.BLUETOOTH_SIGN_PAGE_URL) + "?ibeacon_mac=" + MAC + "&token="));
		assertTrue(TestBackend.page(url).contains("签到成功"));
	}

	@Test
	public void aBeaconOfACircleIAmNotInRaisesNothing() throws Exception {
		// With the adapter off, the toggle starts the system enable request for a result. The test
		// turns the adapter on and returns RESULT_OK to finish the switch.
		shadowOf(adapter).setEnabled(false);
		SettingsActivity settings = TestBackend.openSettings();
		settings.findViewById(R.id.bluetooth_sign_layout).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(((CheckBox) settings.findViewById(R.id.bluetooth_checkbox)).isChecked());
		scanNear(MAC);
		// The sleep and the one-shot wait let the server's reply be handled. Without them, the
		// null check could pass before any notice had a chance to appear.
		Thread.sleep(500); // the server's answer
		TestBackend.waitFor(() -> true);
		assertNull(signNotice());
	}

	@Test
	public void theAdapterTurningOnAndOffStartsAndStopsTheScan() throws Exception {
		// Only the stored preference is set and no settings screen opens, so the state broadcast
		// alone has to start the service.
		PreferencesUtil.setBlueToothOnOff(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(BRTScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(adapter).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		TestBackend.waitFor(() -> true);
		// The one-shot wait runs pending work so the stop is recorded before it is read.
		assertEquals(BRTScanningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
