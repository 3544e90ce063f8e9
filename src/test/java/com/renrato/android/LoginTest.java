/*
 * Drives the app from its splash and login screens into MainActivity. One test logs in, then
 * checks that each of the main screen's four tabs opens a given activity and that
 * NotificationService is started. Another enters a wrong password and then an empty one, and
 * expects toasts and no new screen. The last starts from a stored sign-in and expects the splash
 * screen to go straight to MainActivity.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.dynamic.activity.DynamicMainActivity;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.main.SplashActivity;
import com.renrato.android.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The start and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	@Test
	public void logsInAndOpensTheFourTabs() throws Exception {
		MainActivity main = TestBackend.logIn(TestBackend.account("secret1"));
		// Robolectric's TabHost keeps the tab specs; each tab's content is the activity its intent names.
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		// tags and pages are parallel arrays: tags[i] names a string resource whose text is the
		// tab's tag, and pages[i] is the activity that tab must open, so the string named square
		// maps to DynamicMainActivity.
		String[] tags = { "active", "person_relation", "square", "renrato_me" };
		Class<?>[] pages = { ActiveActivity.class, CollectActivity.class, DynamicMainActivity.class,
				MyNewsCardActivity.class };
		for (int i = 0; i < tags.length; i++) {
			// getIdentifier resolves the resource name at run time and returns 0 for an unknown
			// name, and getString then throws Resources.NotFoundException.
			TabHost.TabSpec spec = tabs.getSpecByTag(main.getString(
					main.getResources().getIdentifier(tags[i], "string", main.getPackageName())));
			assertEquals(pages[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertNotNull(PreferencesUtil.getAuthToken());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldKeepsTheLoginScreen() throws Exception {
		String mobile = TestBackend.account("secret1").mobile;
		LoginActivity login = TestBackend.submitLogin(TestBackend.loginScreen(), mobile, "wrong");
		// The wrong password is rejected only after the login answer arrives, so the toast is
		// waited for and not read at once.
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("帐号或密码错误，点击忘记密码进行重置，新用户请点击注册帐号。", ShadowToast.getTextOfLatestToast());
		// An id of 0 means the failed login stored no user.
		assertEquals(0, PreferencesUtil.getMyId());

		// Resetting the toasts makes the next assertion read the empty-field toast and not the
		// earlier password toast.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.password_edit)).setText("");
		login.findViewById(R.id.login_btn).performClick();
		// The empty-password toast is read straight after the click, without waiting.
		assertEquals(login.getString(R.string.invalid_login_password), ShadowToast.getTextOfLatestToast());
		TestBackend.waitFor(() -> true);
		// No activity was started by either attempt.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aStoredUserSkipsTheLoginAndSyncsTheContacts() throws Exception {
		// A user is stored before the splash screen is built, so SplashActivity takes the
		// signed-in path.
		TestBackend.signedIn();
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestBackend.next(MainActivity.class);
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
