package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.dynamic.moble.DynamicManager;
import com.renrato.android.group.activity.GroupMainActivity;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.main.SplashActivity;
import com.renrato.android.message.model.MessageModel;
import com.renrato.android.util.ActivityUtil;
import com.renrato.android.util.BluetoothSignUtils;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.PreferencesUtil;

import java.awt.image.BufferedImage;
import java.io.File;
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

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import stubserver.Store;
import stubserver.StubServer;
import stubserver.XmppServer;

/**
 * Starts the stand-in backend once for the tests and the start: the HTTP side on port 80 and the
 * XMPP side on port 5222, on one store, with the store's notices sent over XMPP. Also the
 * steps the tests share: waiting for answers, following a started activity, making accounts
 * through the server's own API, signing in (stored, or on the login screen), the notification
 * service online, the main screen's tab pages, and answers between screens.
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
		resetStatic(BluetoothSignUtils.class, "instance");
		for (String set : new String[] { "messageDynamics", "accountChangeCallBacks" }) {
			((Collection<?>) field(MessageModel.class, set).get(null)).clear();
		}
		((Collection<?>) field(DynamicManager.class, "addDynamicListeners").get(null)).clear();
		DynamicManager.getInstance().clearIndetityData();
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

	/** An account made through the server's API: its mobile, password, token, user id and first card. */
	static class Account {
		final String mobile;
		final String password;
		final String token;
		final int id;
		/** The identity id of the card the account was made with. */
		final String identityId;

		private Account(String password) throws Exception {
			mobile = newMobile();
			this.password = password;
			JSONObject account = register(mobile, password);
			token = account.getString("auth_token");
			id = account.getInt("userId");
			identityId = identity(0);
		}

		/** The identity id of the account's card at the index, as the server lists them now. */
		String identity(int index) throws Exception {
			return new JSONArray(apiAs(token, "identity/my")).getJSONObject(index).getString("identityId");
		}
	}

	/** A new account with the password. */
	static Account account(String password) throws Exception {
		return new Account(password);
	}

	/** Another user, with the name on the card. */
	static Account user(String name) throws Exception {
		Account user = account("secret2");
		apiAs(user.token, "user/baseinfo/update", "realname", name);
		return user;
	}

	/** A new account the app keeps as its signed-in user, as after a login: token, id and password stored. */
	static Account signedIn() throws Exception {
		Account me = account("secret1");
		PreferencesUtil.setAuthToken(me.token);
		PreferencesUtil.setMyId(me.id);
		PreferencesUtil.setPassword(me.password);
		return me;
	}

	/** The start (SplashActivity) with no stored user: the login screen. */
	static LoginActivity loginScreen() throws InterruptedException {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return next(LoginActivity.class);
	}

	/** Types the account and the password on the login screen and taps its button. */
	static LoginActivity submitLogin(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.account_edit)).setText(account);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Logs the account in from the start, on the login screen, as a person does: the main screen. */
	static MainActivity logIn(Account account) throws InterruptedException {
		return logIn(loginScreen(), account);
	}

	/** Logs the account in on the login screen shown: the main screen. */
	static MainActivity logIn(LoginActivity login, Account account) throws InterruptedException {
		submitLogin(login, account.mobile, account.password);
		return next(MainActivity.class);
	}

	/**
	 * Runs the NotificationService the app starts after a login (started services don't run by
	 * themselves) and waits until the stored user is online over XMPP.
	 */
	static void startNotificationService() throws InterruptedException {
		int me = PreferencesUtil.getMyId();
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		waitFor(() -> xmpp.isOnline(me));
		Thread.sleep(300); // the service registers its listeners right after logging in
	}

	/** Logs the account in on the screens, then runs the notification service the app starts, online. */
	static MainActivity logInOnline(Account account) throws InterruptedException {
		MainActivity main = logIn(account);
		startNotificationService();
		return main;
	}

	/** Another XMPP client, logged in as the account (resource "test"). */
	static XMPPConnection chatAs(Account account) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("chat.app.example", 5222, "chat.app.example");
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(String.valueOf(account.id), account.password, "test");
		return connection;
	}

	/**
	 * A page of the main screen's tabs (ActiveActivity, CollectActivity, DynamicMainActivity,
	 * MyNewsCardActivity), created and shown: Robolectric's TabHost keeps only the tab specs.
	 */
	static <T extends Activity> T tab(Class<T> page) {
		return Robolectric.buildActivity(page).setup().get();
	}

	/** The "我" tab's title button "设置": the settings screen. */
	static SettingsActivity openSettings() throws InterruptedException {
		tab(MyNewsCardActivity.class).findViewById(R.id.title_right_button).performClick();
		return next(SettingsActivity.class);
	}

	/** The "我" tab's footer entry "my activity": my circles. */
	static GroupMainActivity openMyCircles() throws InterruptedException {
		tab(MyNewsCardActivity.class).findViewById(R.id.my_activity_item).performClick();
		return next(GroupMainActivity.class);
	}

	/** Taps the screen's title button "操作" and answers the content of the popup it shows. */
	static View operations(Activity screen) {
		screen.findViewById(R.id.title_right_button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** A card's "操作" popup, once the card's identity has been fetched (its title shown). */
	static View cardOperations(CardViewActivity card) throws InterruptedException {
		waitFor(() -> ((TextView) card.findViewById(R.id.title)).getText().length() > 0);
		return operations(card);
	}

	/**
	 * Hands the result of a screen the caller opened for a result back to the caller, as when
	 * the screen closes.
	 */
	static void answer(Activity caller, Activity opened) throws InterruptedException {
		ShadowActivity.IntentForResult sent;
		do {
			sent = shadowOf(caller).getNextStartedActivityForResult();
		} while (sent.intent.getComponent() == null
				|| !sent.intent.getComponent().getClassName().equals(opened.getClass().getName()));
		shadowOf(caller).receiveResult(sent.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		waitFor(() -> true);
	}

	/** Waits for the screen the caller opened to close, then hands its result back. */
	static void back(Activity caller, Activity opened) throws InterruptedException {
		waitFor(opened::isFinishing);
		answer(caller, opened);
	}

	/**
	 * On the card choice (SelectIdentityActivity) the caller opened: waits for the count of my
	 * cards, picks the one at the index and hands the choice back.
	 */
	static void chooseCard(Activity caller, int count, int index) throws InterruptedException {
		SelectIdentityActivity select = next(SelectIdentityActivity.class);
		ListView cards = select.findViewById(R.id.list_view);
		waitFor(() -> cards.getChildCount() == count);
		cards.getChildAt(index).findViewById(R.id.select_identity_item).performClick();
		answer(caller, select);
	}

	/** On the picker (a wheel of choices) the parent opened: taps its OK button and hands the choice back. */
	static void pick(Activity parent, Class<? extends Activity> picker, int ok) throws InterruptedException {
		Activity activity = next(picker);
		activity.findViewById(ok).performClick();
		back(parent, activity);
	}

	/** A JPEG photo of the size, in a file of its own. */
	static File photo(int width, int height) throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return photo;
	}

	/** Answers the activity's request to another app (gallery, camera, recorder) with the file. */
	static void returnFile(Activity asker, File file) {
		shadowOf(asker).receiveResult(shadowOf(asker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
	}

	/** The gallery refuses to store the next picture, as a denied or failing storage does. */
	static void refuseGallery(Activity saver) {
		shadowOf(saver.getContentResolver()).registerOutputStreamSupplier(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), () -> {
					throw new IllegalStateException("storage refused");
				});
	}

	/** The page at the URL (the web host's, as a WebView would get it). */
	static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
