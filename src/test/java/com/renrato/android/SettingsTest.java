/*
 * Tests the settings screen for an account that setUp signs in before each test, reaching the
 * screen through TestBackend.openSettings. One test follows the links and the voice and Bluetooth
 * toggles, checking the preferences and the activities and services they start. Another changes
 * the password through the dialog and confirms the change against the backend's login. The last
 * logs out and checks the stored id, the chat presence, the stopped notification service and the
 * old token. Results that arrive asynchronously are awaited with TestBackend.waitFor instead of
 * being read right after a click.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.dynamic.activity.CircleDynamicActivity;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.util.ApplicationUtil;
import com.renrato.android.util.PreferencesUtil;
import com.zalvania.sdk.service.BRTScanningService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: about, password, the toggles, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The Robolectric application, used for string resources and to see which services were
	 * started and stopped.
	 */
	private Application app;
	/**
	 * The signed-in account; the password test treats secret1 as its current password, and its
	 * mobile, id and token serve the server-side checks.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		me = TestBackend.signedIn();
	}

	@Test
	public void settingsOpenFromMyCardsAndShowAboutAndTheToggles() throws Exception {
		SettingsActivity settings = TestBackend.openSettings();
		settings.findViewById(R.id.btn_about).performClick();
		AboutActivity about = TestBackend.next(AboutActivity.class);
		assertTrue(((TextView) about.findViewById(R.id.about_me)).getText().toString()
				.contains(ApplicationUtil.getVersionName()));

		// Each link is clicked on the same settings instance, and next expects the matching screen
		// each time; feedback leads to CircleDynamicActivity.
		settings.findViewById(R.id.myinfo_layout).performClick();
		TestBackend.next(MyInfoActivity.class);
		settings.findViewById(R.id.mycard_layout).performClick();
		TestBackend.next(MyNewsCardActivity.class);
		settings.findViewById(R.id.btn_feedback).performClick();
		TestBackend.next(CircleDynamicActivity.class);

		// Voice starts on: one click turns it off in both the preference and the checkbox, and a
		// second click turns it back on.
		settings.findViewById(R.id.btn_voice).performClick();
		assertFalse(PreferencesUtil.getVoiceOnOff());
		assertFalse(((CheckBox) settings.findViewById(R.id.voice_checkbox)).isChecked());
		settings.findViewById(R.id.btn_voice).performClick();
		assertTrue(PreferencesUtil.getVoiceOnOff());

		// The Bluetooth row asks the system to enable Bluetooth; the preference is on and the
		// scanning service started only after the test answers RESULT_OK by hand.
		settings.findViewById(R.id.bluetooth_sign_layout).performClick();
		// getNextStartedActivityForResult takes the request off the queue, and its intent is then
		// fed back through receiveResult.
		ShadowActivity.IntentForResult enable = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(settings).receiveResult(enable.intent, Activity.RESULT_OK, null);
		assertTrue(PreferencesUtil.getBlueToothOnOff());
		assertEquals(BRTScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Opens the account dialog, fills in the old and new passwords and confirms; it asserts
	 * nothing, since the outcome arrives later as a toast.
	 */
	private void changePassword(SettingsActivity settings, String old, String changed) {
		settings.findViewById(R.id.btn_account_mg).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.old_pass)).setText(old);
		((EditText) dialog.findViewById(R.id.new_pass)).setText(changed);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theNewPasswordLogsInOnceTheOldOneIsRight() throws Exception {
		SettingsActivity settings = TestBackend.openSettings();
		changePassword(settings, "wrong1", "secret2");
		// The rejection of a wrong old password arrives asynchronously, so the test waits for a
		// toast before reading it.
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.invalid_old_pass), ShadowToast.getTextOfLatestToast());

		changePassword(settings, "secret1", "secret2");
		// Success is awaited through the stored password, which becomes secret2 only after the
		// change goes through.
		TestBackend.waitFor(() -> "secret2".equals(PreferencesUtil.getPassword()));
		assertEquals(app.getString(R.string.pass_edit_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(TestBackend.api("security_login", "username", me.mobile, "password", "secret2").contains("auth_token"));
		// The old password now gets a response containing 10002 instead of a token.
		assertTrue(TestBackend.api("security_login", "username", me.mobile, "password", "secret1").contains("10002"));
	}

	@Test
	public void logoutDropsTheTokenAndTheChatAndReturnsToLogin() throws Exception {
		// The notification service is started first, so that logging out has a service to stop.
		TestBackend.startNotificationService();
		SettingsActivity settings = TestBackend.openSettings();
		settings.findViewById(R.id.btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.next(LoginActivity.class);
		assertTrue(settings.isFinishing());
		// 0 means that no user id is stored any longer.
		assertEquals(0, PreferencesUtil.getMyId());
		// The chat presence drops asynchronously, hence the wait before the service check.
		TestBackend.waitFor(() -> !TestBackend.xmpp.isOnline(me.id));
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
		// The token held before logout must end up rejected, until identity/my answers with 10000;
		// the lambda cannot throw checked exceptions, so apiAs's exception is wrapped.
		TestBackend.waitFor(() -> {
			try {
				return TestBackend.apiAs(me.token, "identity/my").contains("10000");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
