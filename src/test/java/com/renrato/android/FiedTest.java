/*
 * Checks how MingxinpianApp.fied sorts server answers: a false return leaves the answer to its
 * caller, and a true return means fied dealt with it itself. Each test passes JSON text through
 * the local fied helper, then reads the latest toast, the stored user id or the next activity
 * Robolectric recorded as started. The assertions read that shared state in the order the calls
 * were made.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MingxinpianApp.fied: how every executor answer with an error_code is routed. */
@RunWith(RobolectricTestRunner.class)
public class FiedTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	/**
	 * Runs fied against the Robolectric application, so its toasts and started activities are
	 * recorded on that application's shadow, where the tests read them.
	 */
	private static boolean fied(String answer) throws Exception {
		return MingxinpianApp.fied(answer, RuntimeEnvironment.getApplication());
	}

	@Test
	public void answersWithoutAnErrorCodeGoOnToTheCaller() throws Exception {
		assertFalse(fied("[{\"id\":1}]"));
		assertFalse(fied("{\"msg\":\"success\"}"));
		// An empty answer also returns false and shows no toast.
		assertFalse(fied(""));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void anErrorCodeShowsItsMessageAndIsHandled() throws Exception {
		assertTrue(fied("{\"error_code\":10008,\"msg\":\"不是您的名片\"}"));
		assertEquals("不是您的名片", ShadowToast.getTextOfLatestToast());
		// For code 10002 the toast differs from the answer's msg "x", so the shown text comes from
		// the code and not from the answer.
		assertTrue(fied("{\"error_code\":10002,\"msg\":\"x\"}"));
		assertEquals("帐号或密码错误，点击忘记密码进行重置，新用户请点击注册帐号。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRegisteredMobileIsLeftToTheSmsCaller() throws Exception {
		// Codes 10005 and 10006 carry an error_code yet return false and show no toast.
		assertFalse(fied("{\"error_code\":10005,\"msg\":\"该手机号已注册\"}"));
		assertFalse(fied("{\"error_code\":10006,\"msg\":\"x\"}"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void anUnknownTokenLogsOut() throws Exception {
		// Id 5 is stored first so that the drop to 0 below shows the logout happened.
		PreferencesUtil.setMyId(5);
		PreferencesUtil.setAuthToken("gone");
		assertTrue(fied("{\"error_code\":10000,\"msg\":\"请重新登录\"}"));
		assertEquals(0, PreferencesUtil.getMyId());
		// Besides clearing the id, the logout starts LoginActivity with IS_RELOGIN set to true.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra(LoginActivity.IS_RELOGIN, false));
	}
}
