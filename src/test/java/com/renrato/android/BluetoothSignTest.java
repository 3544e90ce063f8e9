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
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.activity.SignInfoActivity;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.PreferencesUtil;
import com.zalvania.sdk.service.BRTScanningService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
	private static final String MAC = "AA:BB:CC:DD:EE:01";
	private Application app;
	private BluetoothAdapter adapter;
	private String token;
	private String circle;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		Field instance = BluetoothSignUtils.class.getDeclaredField("instance"); // one per process, as in the app
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		JSONObject account = TestBackend.register(TestBackend.newMobile(), "secret1");
		token = account.getString("auth_token");
		PreferencesUtil.setAuthToken(token);
		PreferencesUtil.setMyId(account.getInt("userId"));
		String owner = TestBackend.register(TestBackend.newMobile(), "secret2").getString("auth_token");
		circle = new JSONObject(TestBackend.apiAs(owner, "circle/create", "naturalName", "年会")).getString("id");
		TestBackend.store.setCircleBeacon(Integer.parseInt(circle), MAC);
	}

	/** My cards' title "设置". */
	private static SettingsActivity openSettings() throws Exception {
		Robolectric.buildActivity(MyNewsCardActivity.class).setup().get().findViewById(R.id.title_right_button).performClick();
		return TestBackend.next(SettingsActivity.class);
	}

	/** With an iBeacon of the MAC in range, runs the scanning service the app started. */
	private void scanNear(String mac) throws Exception {
		byte[] record = new byte[30];
		byte[] head = { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length); // then UUID, major, minor 0 and the power
		record[29] = (byte) 0xc5;
		shadowOf(adapter.getBluetoothLeScanner())
				.addScanResult(new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BRTScanningService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(BRTScanningService.class, started).create().startCommand(0, 1);
		TestBackend.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.zalvania.sdk.message.scan".equals(i.getAction())));
	}

	private static Notification signNotice() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(MingxinpianApp.IBEACON_SIGN_NOTICE);
	}

	@Test
	public void aBeaconOfMyCircleOffersItsSignIn() throws Exception {
		TestBackend.apiAs(token, "circle/checkin", "id", circle);
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.bluetooth_sign_layout).performClick();
		assertTrue(((CheckBox) settings.findViewById(R.id.bluetooth_checkbox)).isChecked());
		assertTrue(PreferencesUtil.getBlueToothOnOff());
		scanNear(MAC);
		TestBackend.waitFor(() -> signNotice() != null);

		Intent open = shadowOf(signNotice().contentIntent).getSavedIntent();
		SignInfoActivity sign = Robolectric.buildActivity(SignInfoActivity.class, open).setup().get();
		String url = shadowOf(sign.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(UrlConfig.getWebPath(UrlConfig.BLUETOOTH_SIGN_PAGE_URL) + "?ibeacon_mac=" + MAC + "&token="));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("签到成功"));
		}
	}

	@Test
	public void aBeaconOfACircleIAmNotInRaisesNothing() throws Exception {
		shadowOf(adapter).setEnabled(false);
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.bluetooth_sign_layout).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(((CheckBox) settings.findViewById(R.id.bluetooth_checkbox)).isChecked());
		scanNear(MAC);
		Thread.sleep(500); // the server's answer
		TestBackend.waitFor(() -> true);
		assertNull(signNotice());
	}

	@Test
	public void theAdapterTurningOnAndOffStartsAndStopsTheScan() throws Exception {
		PreferencesUtil.setBlueToothOnOff(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(BRTScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(adapter).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		TestBackend.waitFor(() -> true);
		assertEquals(BRTScanningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
