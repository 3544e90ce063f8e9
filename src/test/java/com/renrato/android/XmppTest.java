/*
 * Checks how the app's notification service reacts to XMPP traffic from the shared test backend.
 * Before each test, the backend starts, a freshly registered account is stored as the signed-in
 * user, and the service is brought online. One test expects a followed user's speak to raise
 * notification 9. The other expects a second login as the same user to send the app to the login
 * screen.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.util.PreferencesUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notification service's XMPP connection: a speak notice and the conflict of a second login.
 * The chat with the service account and the collect notice are tested with their jobs
 * (ConversationTest, ContactsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
	private Application app;
	private Account me;
	private XMPPConnection other;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		me = TestBackend.signedIn();
		TestBackend.startNotificationService();
	}

	@After
	public void tearDown() {
		// other is set only by the second-login test, so the other test has no connection to
		// close.
		if (other != null) {
			other.disconnect();
		}
	}

	@Test
	public void aSpeakBySomeoneWhoseCardICollectedIsNoticed() throws Exception {
		Account friend = TestBackend.account("secret2");
		// Records me as following the friend directly in the store, so the friend's next speak is
		// one the backend notices me about.
		TestBackend.store.follow(me.id, null, friend.id, null);
		TestBackend.apiAs(friend.token, "speak/new", "identityId", friend.identityId, "content", "新动态");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(9) != null);
		assertTrue(PreferencesUtil.isHasDynamic());
	}

	@Test
	public void aSecondLoginElsewhereLogsOut() throws Exception {
		// A second login as my own user, made while the service already holds the first session.
		other = TestBackend.chatAs(me);
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra(LoginActivity.IS_OTHER_LOGIN, false));
		// A zero id shows that the logout cleared the stored user.
		assertEquals(0, PreferencesUtil.getMyId());
	}
}
