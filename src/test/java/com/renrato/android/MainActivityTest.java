/*
 * Checks MainActivity for a user already signed in by setUp: an update offer that opens a browser,
 * the quit dialog raised by the back key, and a notice intent that arrives while the square tab is
 * open. Each test builds the activity through Robolectric and calls TestBackend.waitFor before it
 * reads dialogs, started activities or the current tab.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.renrato.android.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's update check and its quit question. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.signedIn();
	}

	@Test
	public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
		// Version 99 with the message 新功能 is set before the activity is built, and the finally
		// block sets it back to 0 so that other tests see no update.
		TestBackend.store.setLatestVersion(99, "新功能", false);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("新功能", shadowOf(dialog).getMessage().toString());
			// The positive button must start a VIEW intent whose host is the update site and must
			// set isCheck in the checkUpload preferences.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestBackend.waitFor(() -> true);
			Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("www.cardapp.example", Uri.parse(browser.getDataString()).getHost());
			assertTrue(main.getSharedPreferences("checkUpload", 0).getBoolean("isCheck", false));
		} finally {
			TestBackend.store.setLatestVersion(0, "", false);
		}
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestBackend.waitFor(() -> true);
		// Only a key-down event is sent, and the quit dialog must already be showing without a
		// matching key-up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_prompt), shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aFeedNoticeOnTheSquareTabKeepsTheSquare() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// radio_button0 selects tab index 2, the square tab, not tab 0.
		TestBackend.waitFor(() -> true);
		((RadioButton) main.findViewById(R.id.radio_button0)).performClick();
		assertEquals(2, main.getTabHost().getCurrentTab());
		// newIntent delivers NOTIFITY_TYPE 2 to the running activity, and neither the current tab
		// nor the checked radio button may change.
		controller.newIntent(new Intent(main, MainActivity.class).putExtra(MainActivity.NOTIFITY_TYPE, 2));
		TestBackend.waitFor(() -> true);
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button0)).isChecked());
	}
}
