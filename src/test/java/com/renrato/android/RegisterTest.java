/*
 * Drives the registration, password-reset and first-card screens under Robolectric, then checks
 * the outcome through the backend's API rather than through the app. Registering and resetting
 * share the same three screens, reached from two different links on the login screen, so
 * passThreeScreens serves both. The tests then differ only in the screen they expect next: the
 * card screen after registering, the main screen after a reset. The login helper calls the API
 * directly, so a password is proved by the server's answer and not by what the app stored.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.renrato.android.main.ForgetFristActivity;
import com.renrato.android.main.ForgetThreeActivity;
import com.renrato.android.main.ForgetTwoActivity;
import com.renrato.android.main.FristAddIdentityActivity;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, reset a forgotten password and make the first card, on the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() throws Exception {
		// Every helper below goes through TestBackend, so it is started before any screen is
		// built.
		TestBackend.start();
	}

	/**
	 * Sets the text directly instead of simulating keystrokes; the cast fails if the id is not an
	 * EditText.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The three screens from the login screen's link: phone, sent code, new password twice. */
	private static void passThreeScreens(int link, String mobile, String password) throws Exception {
		// setup() runs the full lifecycle, so the link's click listener is in place before the
		// click.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(link).performClick();
		// The chain of next calls fixes the order phone, code, password; each expects the screen
		// the previous click opened.
		ForgetFristActivity first = TestBackend.next(ForgetFristActivity.class);
		type(first, R.id.phone_edit, mobile);
		first.findViewById(R.id.login_btn).performClick();
		ForgetTwoActivity two = TestBackend.next(ForgetTwoActivity.class);
		// The code is read back from TestBackend.http for this mobile rather than hard-coded, so
		// it matches whatever the first screen's request produced.
		type(two, R.id.phone_edit, TestBackend.http.smsCode(mobile));
		two.findViewById(R.id.login_btn).performClick();
		ForgetThreeActivity three = TestBackend.next(ForgetThreeActivity.class);
		// The same password goes into both fields, so the screen's match check passes.
		type(three, R.id.password_edit, password);
		type(three, R.id.reset_password_edit, password);
		// Nothing is asserted here, because registering and resetting lead to different screens
		// and each caller checks its own.
		three.findViewById(R.id.login_btn).performClick();
	}

	/**
	 * optString with a null default gives null when the response has no auth_token, which the
	 * reset test uses to show that the old password fails.
	 */
	private static String login(String mobile, String password) throws Exception {
		return new JSONObject(TestBackend.api("security_login", "username", mobile, "password", password))
				.optString("auth_token", null);
	}

	@Test
	public void registersAndMakesTheFirstCardWithAPhoto() throws Exception {
		String mobile = TestBackend.newMobile();
		// Registration uses the same three screens as a reset, entered from the register link
		// instead.
		passThreeScreens(R.id.register_bt, mobile, "abc123");
		FristAddIdentityActivity card = TestBackend.next(FristAddIdentityActivity.class);
		// The card screen must arrive prefilled with the mobile just registered.
		assertEquals(mobile, ((EditText) card.findViewById(R.id.phone_name_edit)).getText().toString());

		// The avatar: the album, through PickBitmapActivity and the platform's picker.
		card.findViewById(R.id.card_avantar_view).performClick();
		// Item 1 of the avatar chooser is taken as the album entry; the assertion on the picker
		// intent's action confirms this.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		PickBitmapActivity pick = TestBackend.next(PickBitmapActivity.class);
		// The peek leaves the request queued, so a file can still be returned to it.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(pick).peekNextStartedActivityForResult().intent.getAction());
		TestBackend.returnFile(pick, TestBackend.photo(64, 64));

		type(card, R.id.card_name_edit, "张三");
		type(card, R.id.company_name_edit, "示例公司");
		type(card, R.id.position_name_edit, "经理");
		card.findViewById(R.id.save_identity_bt).performClick();
		TestBackend.next(MainActivity.class);

		// From here every check runs on the server's side, using a fresh token obtained with the
		// new password.
		String token = login(mobile, "abc123");
		JSONObject detail = new JSONObject(TestBackend.apiAs(token, "user/info/detail", "fields", "All"));
		assertEquals("张三", detail.getJSONObject("basicInfo").getString("realname"));
		assertEquals(mobile, detail.getJSONObject("contact").getString("mobile"));
		JSONObject work = detail.getJSONArray("work").getJSONObject(0);
		assertEquals("示例公司", work.getString("companyName"));
		assertEquals("经理", work.getString("positionName"));
		// Only the first identity is inspected; its logo must come back as an http URL.
		JSONObject identity = new JSONArray(TestBackend.apiAs(token, "identity/my")).getJSONObject(0);
		assertTrue(identity.getString("myLogo").startsWith("http://"));
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		// An existing account whose password is old111.
		String mobile = TestBackend.account("old111").mobile;
		passThreeScreens(R.id.forget_pass_bt, mobile, "new222");
		TestBackend.next(MainActivity.class);
		// The reset also stores the new password in the app's preferences.
		assertEquals("new222", PreferencesUtil.getPassword());
		assertTrue(login(mobile, "new222") != null);
		assertEquals(null, login(mobile, "old111"));
	}

	@Test
	public void firstCardNeedsANameAndACompanyForAPosition() throws Exception {
		String mobile = TestBackend.signedIn().mobile;
		FristAddIdentityActivity card = Robolectric.buildActivity(FristAddIdentityActivity.class).setup().get();
		// The condition is already true, so the call only lets waitFor run once before the first
		// click.
		TestBackend.waitFor(() -> true);

		// With every field empty, the name check fails first.
		card.findViewById(R.id.save_identity_bt).performClick();
		assertEquals("请输入名称！", ShadowToast.getTextOfLatestToast());
		type(card, R.id.card_name_edit, "李四");
		type(card, R.id.phone_name_edit, mobile);
		type(card, R.id.position_name_edit, "经理");
		card.findViewById(R.id.save_identity_bt).performClick();
		// Name, phone and position are filled but the company is empty, so no screen opens and the
		// company toast replaces the name toast.
		assertEquals(null, shadowOf(card).getNextStartedActivity());
		assertEquals("请输入公司名称！", ShadowToast.getTextOfLatestToast());
	}
}
