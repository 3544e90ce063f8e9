/*
 * Tests the square tab against the backend: which speaks appear, the cached feed when offline,
 * paging by twenty, likes, deleting versus hiding, forwards, and where each part of a row leads.
 * The static helpers are also used by ShareTest: speak posts under an account's first identity,
 * shown reads a speak back, openSquare opens the tab and waits for a row count, and row and text
 * render and read a row. The adapter holds a header before the feed and one more item after it, so
 * n feed rows give a count of n + 2 and feed row n sits at position n + 1. Each test creates its
 * accounts and follows, posts speaks and logs in, and only then opens the square.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.dynamic.activity.DynamicInfoActivity;
import com.renrato.android.dynamic.activity.DynamicMainActivity;
import com.renrato.android.dynamic.req.SpeakChildBean;
import com.renrato.android.group.view.SelectDisCardPopupWindow;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.util.DataUtil;
import com.renrato.android.util.PreferencesUtil;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The square ("广场" tab): the feed and its cache, likes, delete and hide, and where a row leads. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {
	/**
	 * The user whose square is tested; created with password secret1.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
	}

	/** Posts a speak with the account's first card through the API; returns its id. */
	static String speak(Account who, String... params) throws Exception {
		// identityId and the account's identity are put first, so params must follow as name-value
		// pairs; speak(friend, "content", "x") sends identityId, friend.identityId, content, x.
		String[] all = new String[params.length + 2];
		all[0] = "identityId";
		all[1] = who.identityId;
		System.arraycopy(params, 0, all, 2, params.length);
		return new JSONObject(TestBackend.apiAs(who.token, "speak/new", all)).getString("speakId");
	}

	static JSONObject shown(String token, String speakId) throws Exception {
		// An empty array, as for a deleted speak, is returned as null; otherwise the speak object
		// inside the first entry.
		JSONArray found = new JSONArray(TestBackend.apiAs(token, "speak/2/show", "ids", speakId));
		return found.length() == 0 ? null : found.getJSONObject(0).getJSONObject("speak");
	}

	/** Opens the square tab's page and waits for its first rows. */
	static ListView openSquare(int rows) throws Exception {
		DynamicMainActivity square = TestBackend.tab(DynamicMainActivity.class);
		ListView list = square.findViewById(R.id.circle_main_listview);
		// Waits for rows + 2 items: the header, the feed rows and the one item after them.
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 2);
		return list;
	}

	/** Row n of the feed, drawn anew (the list has a header row before it). */
	static View row(ListView list, int n) {
		// With no convertView each call inflates a fresh view, so after a change call row again
		// instead of reusing an old view.
		return list.getAdapter().getView(n + 1, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the button, then the positive button of the newest AlertDialog; the dialog is
	 * returned so callers can check its title or message.
	 */
	private static AlertDialog confirm(View button) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void theSquareShowsWhomIFollowAndLikesAndUnlikes() throws Exception {
		Account friend = TestBackend.user("李四");
		TestBackend.store.follow(me.id, null, friend.id, null);
		String speakId = speak(friend, "content", "朋友的动态");
		TestBackend.logIn(me);
		// Set before opening, so the assertion below shows that loading the square clears it.
		PreferencesUtil.setHasDynamic(true);

		ListView list = openSquare(1);
		assertEquals("李四", text(row(list, 0), R.id.message_item_dynamic_name));
		assertEquals("朋友的动态", text(row(list, 0), R.id.message_item_dynamic_content));
		assertFalse(PreferencesUtil.isHasDynamic());
		// The loaded feed is also kept as a draft, which DataUtil.getSpeakListDraft(2) returns.
		assertEquals("朋友的动态", DataUtil.getSpeakListDraft(2).get(0).getSpeak().getContent());

		row(list, 0).findViewById(R.id.message_item_dynamic_collect).performClick();
		// The like reaches the server asynchronously, so the row is redrawn in each wait until its
		// count reads 1.
		TestBackend.waitFor(() -> text(row(list, 0), R.id.message_item_dynamic_collect_count).equals("1"));
		assertEquals(1, shown(friend.token, speakId).getInt("likeCount"));
		row(list, 0).findViewById(R.id.message_item_dynamic_collect).performClick();
		// With no likes left, the count shows empty text, not 0.
		TestBackend.waitFor(() -> text(row(list, 0), R.id.message_item_dynamic_collect_count).isEmpty());
		assertEquals(0, shown(friend.token, speakId).getInt("likeCount"));
	}

	@Test
	public void withNoNetworkTheSquareShowsTheCachedFeedWithItsTimes() throws Exception {
		Account friend = TestBackend.user("李四");
		TestBackend.store.follow(me.id, null, friend.id, null);
		String speakId = speak(friend, "content", "朋友的动态");
		TestBackend.logIn(me);
		// Opening once while online fills the cache.
		openSquare(1);
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline, so the second openSquare must be served
		// from the cache.
		shadowOf(net).setActiveNetworkInfo(null);
		ListView list = openSquare(1);
		// The server's createTime string is parsed with this pattern and compared to the Date in
		// the cached bean at position 1, the first feed row.
		String posted = shown(me.token, speakId).getString("createTime");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(posted),
				((SpeakChildBean) list.getAdapter().getItem(1)).getSpeak().getCreateTime());
	}

	@Test
	public void theFeedComesTwentyAtATime() throws Exception {
		Account friend = TestBackend.user("李四");
		TestBackend.store.follow(me.id, null, friend.id, null);
		// 21 speaks, one more than the first page holds.
		for (int i = 1; i <= 21; i++) {
			speak(friend, "content", "第" + i + "条");
		}
		TestBackend.logIn(me);
		ListView list = openSquare(20);
		// Position 21 is the item after the 20 rows, and its first child is the control that loads
		// more.
		TextView more = (TextView) ((ViewGroup) list.getAdapter().getView(21, null, list)).getChildAt(0);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// 21 rows give 23; feed row 20 is then the oldest speak, 第1条, and the control is gone.
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 23);
		assertEquals("第1条", text(row(list, 20), R.id.message_item_dynamic_content));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void myOwnSpeakIsDeletedAndAnothersOnlyHiddenFromMe() throws Exception {
		Account friend = TestBackend.user("李四");
		TestBackend.store.follow(me.id, null, friend.id, null);
		String theirs = speak(friend, "content", "朋友的动态");
		// Posted last, my own speak is row 0.
		String mine = speak(me, "content", "我的动态");
		TestBackend.logIn(me);
		ListView list = openSquare(2);

		// For my own speak the dialog is titled 删除提示, and afterwards the server no longer shows it
		// even to its follower.
		assertEquals("删除提示", shadowOf(confirm(row(list, 0).findViewById(R.id.message_item_dynamic_delete))).getTitle());
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(null, shown(friend.token, mine));

		// The friend's speak is now row 0: the same button asks 移除提示 and only hides it from me.
		assertEquals("移除提示", shadowOf(confirm(row(list, 0).findViewById(R.id.message_item_dynamic_delete))).getTitle());
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		String token = PreferencesUtil.getAuthToken();
		assertFalse(TestBackend.apiAs(token, "speak/list").contains("朋友的动态"));
		// The friend's own list still holds it, with speakId as a bare number.
		assertTrue(TestBackend.apiAs(friend.token, "speak/list").contains("\"speakId\":" + theirs));
	}

	@Test
	public void aForwardShowsItsOriginalAndTheLikeGoesToTheOriginal() throws Exception {
		Account author = TestBackend.user("李四");
		Account forwarder = TestBackend.user("王五");
		// me follows only the forwarder, not the author.
		TestBackend.store.follow(me.id, null, forwarder.id, null);
		String original = speak(author, "content", "原来的动态");
		String forward = speak(forwarder, "content", "转发一下", "forwardId", original);
		TestBackend.logIn(me);

		ListView list = openSquare(1);
		View row = row(list, 0);
		assertEquals("王五", text(row, R.id.message_item_dynamic_name));
		assertEquals("分享了李四的动态", text(row, R.id.message_item_dynamic_share_name));
		assertEquals("转发一下", text(row, R.id.message_item_dynamic_share_content));
		assertEquals("原来的动态", text(row, R.id.message_item_dynamic_content));

		// Liking the forward's row likes the original: its count becomes 1 while the forward's
		// stays 0.
		row.findViewById(R.id.message_item_dynamic_collect).performClick();
		TestBackend.waitFor(() -> text(row(list, 0), R.id.message_item_dynamic_collect_count).equals("1"));
		assertEquals(1, shown(author.token, original).getInt("likeCount"));
		assertEquals(0, shown(author.token, forward).getInt("likeCount"));
	}

	@Test
	public void aRowLeadsToTheCardTheSpeakAndTheCircleAndTheIconToTheScanner() throws Exception {
		Account friend = TestBackend.user("李四");
		// The friend creates the circle and me checks in, so the circle speak reaches me.
		String circleId = new JSONObject(TestBackend.apiAs(friend.token, "circle/create", "naturalName", "读书会"))
				.getString("id");
		TestBackend.apiAs(me.token, "circle/checkin", "id", circleId);
		String speakId = speak(friend, "content", "圈子里的动态", "circleId", circleId);
		TestBackend.logIn(me);
		ListView list = openSquare(1);
		// The list's context is the square activity itself, whose started intents are inspected.
		DynamicMainActivity square = (DynamicMainActivity) list.getContext();

		row(list, 0).findViewById(R.id.message_item_dynamic_head_layout).performClick();
		// The card screen is checked only by its intent, which carries the friend's identity id as
		// qr_code_result.
		Intent card = shadowOf(square).getNextStartedActivity();
		assertEquals(CardViewActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(friend.identityId, card.getStringExtra("qr_code_result"));

		row(list, 0).findViewById(R.id.message_item_dynamic_content).performClick();
		DynamicInfoActivity detail = TestBackend.next(DynamicInfoActivity.class);
		// Tapping the content opens a web view on a one_state query for this speak.
		assertTrue(shadowOf(detail.getWebView()).getLastLoadedUrl().contains("a=one_state&speak_id=" + speakId));

		View circleName = row(list, 0).findViewById(R.id.message_item_dynamic_circle_name);
		assertEquals("来自读书会", ((TextView) circleName).getText().toString());
		// The circle label reads 来自读书会, and tapping it opens the circle's web page.
		circleName.performClick();
		detail = TestBackend.next(DynamicInfoActivity.class);
		assertTrue(shadowOf(detail.getWebView()).getLastLoadedUrl().contains("custom/card/circle?id=" + circleId));

		// The title's right action shows the SelectDisCardPopupWindow.
		square.findViewById(R.id.title_right_action).performClick();
		PopupWindow scan = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(scan instanceof SelectDisCardPopupWindow && scan.isShowing());
	}

	@Test
	public void theCirclePageFromTheSquareGivesItsManagerTheManagersMenu() throws Exception {
		String circleId = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "读书会")).getString("id");
		speak(me, "content", "圈子里的动态", "circleId", circleId);
		TestBackend.logIn(me);
		row(openSquare(1), 0).findViewById(R.id.message_item_dynamic_circle_name).performClick();
		DynamicInfoActivity page = TestBackend.next(DynamicInfoActivity.class);
		// The page counts as ready once the system settings hold this circle's id under circle_id.
		TestBackend.waitFor(() -> Settings.System.getInt(page.getContentResolver(), "circle_id", 0) == Integer.parseInt(circleId));
		View menu = TestBackend.operations(page);
		// Opened by me, the circle's creator, the menu offers the edit entry and 解散圈子.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		assertEquals("解散圈子", ((TextView) menu.findViewById(R.id.manager_circle_info)).getText().toString());
		assertEquals("确定要解散“读书会”吗？", shadowOf(confirm(menu.findViewById(R.id.manager_circle_info))).getMessage());
		TestBackend.waitFor(() -> "解散成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the confirmation, circle/info answers with 10004.
		assertTrue(TestBackend.apiAs(me.token, "circle/info", "id", circleId).contains("10004"));
	}

	@Test
	public void afterALogoutTheNextUserOnlyHidesTheFormerUsersSpeak() throws Exception {
		String mine = speak(me, "content", "我的动态");
		Account next = TestBackend.account("secret2");
		// next follows me, so my speak appears in next's square.
		TestBackend.store.follow(next.id, null, me.id, null);
		TestBackend.logIn(me);
		openSquare(1);

		// Logout happens on a fresh settings screen, and next then logs in on the login screen it
		// opened.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		confirm(settings.findViewById(R.id.btn_logout));
		TestBackend.logIn(TestBackend.next(LoginActivity.class), next);
		ListView list = openSquare(1);
		// For next, my speak is someone else's: the dialog is 移除提示, and the speak stays on the
		// server.
		assertEquals("移除提示", shadowOf(confirm(row(list, 0).findViewById(R.id.message_item_dynamic_delete))).getTitle());
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("我的动态", shown(me.token, mine).getString("content"));
	}
}
