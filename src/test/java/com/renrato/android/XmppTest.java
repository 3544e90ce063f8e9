package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.util.PreferencesUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification service's XMPP connection: chat with the service account, notices, conflict. */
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
		if (other != null) {
			other.disconnect();
		}
	}

	private boolean broadcast(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aChatFromTheServiceAccountIsShownAndKept() throws Exception {
		TestBackend.xmpp.sendChat(1, me.id, "欢迎使用");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
		assertTrue(broadcast(MingxinpianApp.INTENT_RECEIVE_MESSAGE));
		JSONArray history = new JSONArray(TestBackend.apiAs(me.token, "message/history", "userId", "1", "count", "100"));
		assertEquals("欢迎使用", history.getJSONObject(history.length() - 1).getString("body"));
	}

	@Test
	public void someoneCollectingMyCardIsNoticed() throws Exception {
		other = TestBackend.chatAs(TestBackend.account("secret2"));
		other.getRoster().createEntry(me.id + "@chat.app.example", "你好", null, null, null, null);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(5) != null);
		assertTrue(broadcast("intent_receive_collected_notify"));
	}

	@Test
	public void aSpeakBySomeoneWhoseCardICollectedIsNoticed() throws Exception {
		Account friend = TestBackend.account("secret2");
		TestBackend.store.follow(me.id, null, friend.id, null);
		TestBackend.apiAs(friend.token, "speak/new", "identityId", friend.identityId, "content", "新动态");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(9) != null);
		assertTrue(PreferencesUtil.isHasDynamic());
	}

	@Test
	public void aSecondLoginElsewhereLogsOut() throws Exception {
		other = TestBackend.chatAs(me);
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra(LoginActivity.IS_OTHER_LOGIN, false));
		assertEquals(0, PreferencesUtil.getMyId());
	}
}
