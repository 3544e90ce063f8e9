/*
 * Tests of DynamicInfoActivity, the web page screen that the square opens for a speak or for its
 * circle. setUp starts the backend, makes two accounts and has the owner create the circle 读书会
 * with one speak. Each test logs one account in, reaches a speak's row on the square through
 * fromSquare, and acts on the loaded page or its operations menu. comment submits a page's form
 * the way the WebView would, confirm presses the latest dialog's positive button and waits for a
 * toast, and tapInActivities opens the activities tab's circle, which the tests on the menu do
 * first.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.activity.DynamicInfoActivity;
import com.renrato.android.dynamic.activity.DynamicMainActivity;
import com.renrato.android.group.activity.CreateGroupActivity;
import com.renrato.android.util.PreferencesUtil;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed's web detail (DynamicInfoActivity): a speak and commenting on it, a circle, and the circle's "操作". */
@RunWith(RobolectricTestRunner.class)
public class FeedPageTest {
	private Account me;
	private Account owner;
	/**
	 * Id of the owner's circle, created anew in each setUp.
	 */
	private String club;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
		owner = TestBackend.account("secret2");
		club = new JSONObject(TestBackend.apiAs(owner.token, "circle/create", "naturalName", "读书会")).getString("id");
		// The speak 今晚读书 is posted in that circle under the owner's identity; fromSquare finds
		// rows by this text.
		TestBackend.apiAs(owner.token, "speak/new", "circleId", club, "content", "今晚读书", "identityId", owner.identityId);
	}

	private static View speakRow(ListView list, String content) {
		// Scans only the children the ListView has laid out, returning the first whose content
		// text contains content, or null; rows not on screen are not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.message_item_dynamic_content);
			if (text != null && text.getText().toString().contains(content)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the square and taps a view of the row of a speak. */
	private DynamicInfoActivity fromSquare(String content, int viewId) throws Exception {
		ListView list = (ListView) TestBackend.tab(DynamicMainActivity.class).findViewById(R.id.circle_main_listview);
		TestBackend.waitFor(() -> speakRow(list, content) != null);
		// The row is looked up again after the wait, since the children may have changed while
		// loading.
		speakRow(list, content).findViewById(viewId).performClick();
		return TestBackend.next(DynamicInfoActivity.class);
	}

	/** Taps the one circle of the activities tab, as a person does before (it keeps the circle's settings). */
	private static void tapInActivities() throws Exception {
		ListView list = (ListView) TestBackend.tab(ActiveActivity.class).findViewById(R.id.circle_listview);
		// Waits for more adapter items than header and footer views together, so there is at least
		// one real row before position 1 is clicked.
		TestBackend.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		list.performItemClick(null, 1, 0);
		// The circle page this starts is only taken off the queue, not opened.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // its circle page
	}

	/**
	 * Presses the positive button of the latest alert, then waits until the latest toast equals
	 * the given text, for example 退出成功 after leaving.
	 */
	private static void confirm(String toast) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theSquareOpensASpeakAndItsCircle() throws Exception {
		// me checks in to the circle before logging in.
		TestBackend.apiAs(me.token, "circle/checkin", "id", club);
		TestBackend.logIn(me);
		DynamicInfoActivity speak = fromSquare("今晚读书", R.id.message_item_dynamic_content);
		String url = shadowOf(speak.getWebView()).getLastLoadedUrl();
		// A speak's page is the one_state page with its speak_id; it shows no visible right title
		// button.
		assertTrue(url, url.startsWith(UrlConfig.getWebPath("custom/state/?a=one_state&speak_id=")));
		assertTrue(TestBackend.page(url).contains("今晚读书"));
		assertFalse(speak.findViewById(R.id.title_right_button).getVisibility() == View.VISIBLE);

		DynamicInfoActivity circle = fromSquare("今晚读书", R.id.message_item_dynamic_circle_name);
		url = shadowOf(circle.getWebView()).getLastLoadedUrl();
		// A circle's page carries the circle id, then the session token.
		assertTrue(url, url.startsWith(UrlConfig.getWebPath("custom/card/circle") + "?id=" + club + "&token="));
		assertTrue(TestBackend.page(url).contains("读书会"));
	}

	/** Sends the comment form of the speak's page at the URL with the text, as the WebView does: the page answered. */
	private static String comment(String url, String text) throws Exception {
		String page = DemandTest.fetch(url, null);
		StringBuilder form = new StringBuilder("content=" + URLEncoder.encode(text, "UTF-8"));
		// Copies every field whose name is word characters and whose value is digits after
		// content; for example name="a" value="7" adds &a=7.
		for (Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"(\\d+)\"").matcher(page); field.find();) {
			form.append('&').append(field.group(1)).append('=').append(field.group(2));
		}
		// Posts the form to the page's form action and returns the answer.
		return DemandTest.fetch(page.replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1"), form.toString());
	}

	@Test
	public void aCommentOnTheSpeaksPageIsShownListedAndNoticedToTheAuthor() throws Exception {
		TestBackend.apiAs(me.token, "circle/checkin", "id", club);
		TestBackend.logInOnline(owner);
		String url = shadowOf(fromSquare("今晚读书", R.id.message_item_dynamic_comment).getWebView()).getLastLoadedUrl();
		// The loaded URL holds the logged-in owner's token; replacing it with mine makes the
		// comment come from me.
		String mine = url.replace(PreferencesUtil.getAuthToken(), me.token); // the page as my app opens it
		// A blank comment is answered with an error text rather than being stored.
		assertTrue(comment(mine, " ").contains("评论内容不能为空"));
		assertTrue(comment(mine, "我也去").contains(": 我也去"));
		assertTrue(DemandTest.fetch(url, null).contains(": 我也去"));
		// Keeps the digits after speak_id=, for example 12 from ...speak_id=12&....
		String speakId = url.replaceAll(".*speak_id=(\\d+).*", "$1");
		JSONArray list = new JSONObject(TestBackend.apiAs(owner.token, "comment/list", "speakId", speakId)).getJSONArray("data");
		assertEquals(1, list.length());
		assertEquals("我也去", list.getJSONObject(0).getJSONObject("comment").getString("content"));

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The owner's notice is expected under notification id 9.
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(9) != null);
		Notification notice = shadowOf(notifications).getNotification(9);
		assertEquals("有人评论了你的动态", shadowOf(notice).getContentText().toString());
	}

	@Test
	public void aMemberLeavesTheCircleFromItsPage() throws Exception {
		TestBackend.apiAs(me.token, "circle/checkin", "id", club);
		TestBackend.logIn(me);
		tapInActivities();
		View menu = TestBackend.operations(fromSquare("今晚读书", R.id.message_item_dynamic_circle_name));
		// A plain member's menu hides the edit entry; the manage entry asks, naming the circle,
		// and then leaves it.
		assertEquals(View.GONE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		menu.findViewById(R.id.manager_circle_info).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("读书会"));
		confirm("退出成功");
		// After leaving, circle/info reports involved 0.
		assertEquals(0, new JSONObject(TestBackend.apiAs(me.token, "circle/info", "id", club)).getInt("involved"));
	}

	@Test
	public void theCreatorDissolvesTheCircleFromItsPage() throws Exception {
		String mine = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "我的圈子")).getString("id");
		TestBackend.apiAs(me.token, "speak/new", "circleId", mine, "content", "欢迎", "identityId", me.identityId);
		TestBackend.logIn(me);
		tapInActivities();
		DynamicInfoActivity page = fromSquare("欢迎", R.id.message_item_dynamic_circle_name);
		// Each menu entry is reached through its own operations call: editing opens
		// CreateGroupActivity with the circle's name, the QR entry opens QuickMarkActivity, and
		// manage dissolves the circle.
		TestBackend.operations(page).findViewById(R.id.edit_circle_info).performClick();
		assertEquals("我的圈子", ((EditText) TestBackend.next(CreateGroupActivity.class).findViewById(R.id.group_name)).getText().toString());
		TestBackend.operations(page).findViewById(R.id.circle_info_qr).performClick();
		TestBackend.next(QuickMarkActivity.class);
		TestBackend.operations(page).findViewById(R.id.manager_circle_info).performClick();
		confirm("解散成功");
		// Once dissolved, circle/info answers error_code 10004.
		assertEquals(10004, new JSONObject(TestBackend.apiAs(me.token, "circle/info", "id", mine)).getInt("error_code"));
	}

	@Test
	public void anOutsiderSeesNoMemberActionsAndJoinsWithACard() throws Exception {
		// me follows the owner, who then posts 推荐 with annotations that name the circle.
		TestBackend.store.follow(me.id, null, owner.id, owner.identityId);
		TestBackend.apiAs(owner.token, "speak/new", "content", "推荐", "identityId", owner.identityId, "annotations",
				"{\"circle\":{\"id\":\"" + club + "\"}}");
		TestBackend.apiAs(me.token, "circle/info", "id", club); // looked at it
		TestBackend.logIn(me);
		tapInActivities();
		DynamicInfoActivity page = fromSquare("读书会", R.id.message_item_dynamic_circle_name);
		View menu = TestBackend.operations(page);
		// An outsider's menu hides both edit and manage.
		assertEquals(View.GONE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.manager_circle_info).getVisibility());
		// No screen of the app starts the card choice for joining (request 18); its answer is given here.
		shadowOf(page).callOnActivityResult(18, Activity.RESULT_OK, new Intent().putExtra("identity_id", me.identityId));
		// The result carries my identityId as identity_id; success is the 加入成功 toast, and
		// circle/info then reports involved 1.
		TestBackend.waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, new JSONObject(TestBackend.apiAs(me.token, "circle/info", "id", club)).getInt("involved"));
	}
}
