package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renrato.android.main.MainActivity;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.PreferencesUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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

	/**
	 * Starts the backend once, and clears what the app keeps in static fields, since each test
	 * starts the app anew in the same class loader.
	 */
	static synchronized void start() throws Exception {
		resetStatic(PreferencesUtil.class, "preferences", "AUTH_TOKEN", "USER_ID");
		resetStatic(DataUtil.class, "userDetailInfo", "curIdentityInfo", "identityDetailInfos");
		resetStatic(MainActivity.class, "instance");
		for (String set : new String[] { "messageDynamics", "accountChangeCallBacks" }) {
			((Collection<?>) field(MessageModel.class, set).get(null)).clear();
		}
		((Collection<?>) field(ActivityUtil.class, "activities").get(null)).clear();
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

	private static Field field(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void resetStatic(Class<?> cls, String... names) throws Exception {
		for (String name : names) {
			Field field = field(cls, name);
			field.set(null, field.getType() == int.class ? (Object) 0 : null);
		}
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

	/**
	 * Waits for the app to start an activity of the class, then creates and shows it. Intents
	 * for other apps (camera, gallery, browser) are passed over.
	 */
	static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitFor(() -> {
			while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
				app.getNextStartedActivity();
			}
			return app.peekNextStartedActivity() != null;
		});
		Intent intent = app.getNextStartedActivity();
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

	/** A form POST to the API host, as the app sends it before login. */
	static String api(String path, String... keysAndValues) throws Exception {
		return apiAs(null, path, keysAndValues);
	}

	/** A form POST to the API host with the user's token as the app's cookie. */
	static String apiAs(String token, String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.API_HOST + "/" + path)
				.openConnection();
		c.setRequestProperty("Cookie", "SPRING_SECURITY_REMEMBER_ME_COOKIE=" + token);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
