package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.StubServer;
import stubserver.XmppServer;

/**
 * Starts the stand-in backend once for the tests and the start: the HTTP side on port 80 and the
 * XMPP side on port 5222, on one store, with the store's notices sent over XMPP. Also the few
 * steps the tests share: waiting for answers, following a started activity, and making an
 * account through the server's own API.
 */
public class TestBackend {
	static Store store;
	static StubServer http;
	static XmppServer xmpp;
	private static int lastMobile;

	static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		store = new Store();
		http = new StubServer(StubServer.DEFAULT_PORT, store);
		http.start();
		xmpp = new XmppServer(store);
		xmpp.start();
		store.setNotifier(new Store.Notifier() {
			public void speak(int toUserId, String senderIdentityId, String inCircle) {
				xmpp.sendSpeakNotice(toUserId, senderIdentityId, inCircle);
			}

			public void comment(int toUserId, String senderIdentityId, String type, String speakId) {
				xmpp.sendCommentNotice(toUserId, senderIdentityId, type, speakId);
			}

			public void circle(int toUserId, String type, String circleId, int memberUserId) {
				xmpp.sendCircleNotice(toUserId, type, circleId, memberUserId);
			}
		});
	}

	/**
	 * Runs the main looper, its clock going on in small steps, until the condition holds
	 * (answers come from other threads).
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits for the app to start an activity of the class, then creates and shows it. */
	static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A mobile number no test has used yet. */
	static synchronized String newMobile() {
		return String.valueOf(13900000000L + (++lastMobile) + 1000L * (System.nanoTime() % 1000));
	}

	/** Registers an account through the server's API, as the register screens do. */
	static JSONObject register(String mobile, String password) throws Exception {
		api("sms/sendcode", "mobile", mobile, "type", "2");
		return new JSONObject(api("register", "mobile", mobile, "password", password,
				"full_name", "?", "resource", "android", "verifyCode", http.smsCode(mobile)));
	}

	/** A form POST to the API host, as the app sends it. */
	static String api(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.API_HOST + "/" + path)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
