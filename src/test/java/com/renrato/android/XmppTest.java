package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.util.PreferencesUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification service's XMPP connection: chat with the service account, notices, conflict. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
	private Application app;
	private int me;
	private String token;
	private XMPPConnection other;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		JSONObject account = TestBackend.register(TestBackend.newMobile(), "secret1");
		me = account.getInt("userId");
		token = account.getString("auth_token");
		PreferencesUtil.setAuthToken(token);
		PreferencesUtil.setMyId(me);
		PreferencesUtil.setPassword("secret1");
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		TestBackend.waitFor(() -> TestBackend.xmpp.isOnline(me));
		Thread.sleep(300); // the service registers its listeners right after logging in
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

	private XMPPConnection loginAs(int userId, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("chat.app.example", 5222, "chat.app.example");
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(String.valueOf(userId), password, "test");
		return connection;
	}

	@Test
	public void aChatFromTheServiceAccountIsShownAndKept() throws Exception {
		TestBackend.xmpp.sendChat(1, me, "欢迎使用");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
		assertTrue(broadcast(MingxinpianApp.INTENT_RECEIVE_MESSAGE));
		JSONArray history = new JSONArray(TestBackend.apiAs(token, "message/history", "userId", "1", "count", "100"));
		assertEquals("欢迎使用", history.getJSONObject(history.length() - 1).getString("body"));
	}

	@Test
	public void someoneCollectingMyCardIsNoticed() throws Exception {
		JSONObject friend = TestBackend.register(TestBackend.newMobile(), "secret2");
		other = loginAs(friend.getInt("userId"), "secret2");
		other.getRoster().createEntry(me + "@chat.app.example", "你好", null, null, null, null);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(5) != null);
		assertTrue(broadcast("intent_receive_collected_notify"));
	}

	@Test
	public void aSpeakBySomeoneWhoseCardICollectedIsNoticed() throws Exception {
		JSONObject friend = TestBackend.register(TestBackend.newMobile(), "secret2");
		TestBackend.store.follow(me, null, friend.getInt("userId"), null);
		String friendToken = friend.getString("auth_token");
		String identityId = new JSONArray(TestBackend.apiAs(friendToken, "identity/my")).getJSONObject(0)
				.getString("identityId");
		TestBackend.apiAs(friendToken, "speak/new", "identityId", identityId, "content", "新动态");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(9) != null);
		assertTrue(PreferencesUtil.isHasDynamic());
	}

	@Test
	public void aSecondLoginElsewhereLogsOut() throws Exception {
		other = loginAs(me, "secret1");
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra(LoginActivity.IS_OTHER_LOGIN, false));
		assertEquals(0, PreferencesUtil.getMyId());
	}
}
