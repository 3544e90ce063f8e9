/*
 * Robolectric tests that drive the app's activity and circle screens against a TestBackend: the 活动
 * tab, the find screen, a circle's screen and its edit form. Before each test the backend is
 * started and two accounts are made; `me` is the logged-in user and `owner` publishes most
 * activities. Each test seeds server data through TestBackend.store or apiAs, logs in, clicks
 * through real views, then checks both the UI and fresh server answers. The helpers wait for lists
 * to reach an exact row count and lay them out before reading rows, because tests address rows by
 * position.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.renrato.android.TestBackend.Account;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.activity.CreateGroupActivity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.util.PreferencesUtil;
import com.zxing.capture.CaptureTwoDissmissActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The circles and activities: the 活动 tab, finding, viewing and editing a circle. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
	/**
	 * One day in milliseconds: 24 * 3600 = 86400 as int, and the 1000L factor widens the product
	 * to long, giving 86,400,000. Start and end times are built by adding multiples of this to the
	 * current time.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * The account every test logs in as; its token is used to read what the app's user sees.
	 */
	private Account me;
	/**
	 * The second account, which creates most circles so that `me` is an outsider or member; info()
	 * reads circles with its token.
	 */
	private Account owner;

	/**
	 * Runs before each test, so every test starts by calling TestBackend.start and creating both
	 * accounts from fixed secrets.
	 */
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
		owner = TestBackend.account("secret2");
	}

	/** Logs in on the login screen and opens the main screen's first tab, 活动. */
	private ActiveActivity login() throws Exception {
		// Logging in comes first because the tab is only reached after the login screen.
		TestBackend.logIn(me);
		return TestBackend.tab(ActiveActivity.class);
	}

	/** An activity published by the creator (on the web host); I looked at it when asked. */
	private int published(int creator, String name, int type, int city, boolean looked) throws Exception {
		// Start and end times are passed as 0 and the place is always 体育馆. When `looked` is true,
		// reading circle/info as `me` is what puts the activity on my 活动 tab, as
		// swipingARowAwayForgetsTheLook checks through circle/my-look.
		int id = TestBackend.store.publishActivity(creator, name, type, city, "体育馆", 0, 0);
		if (looked) {
			TestBackend.apiAs(me.token, "circle/info", "id", String.valueOf(id));
		}
		return id;
	}

	/**
	 * Reads the circle as the owner, so counts such as now_users come from the server and not from
	 * the app.
	 */
	private JSONObject info(int circleId) throws Exception {
		return new JSONObject(TestBackend.apiAs(owner.token, "circle/info", "id", String.valueOf(circleId)));
	}

	/**
	 * Waits until the adapter holds exactly `count` items, including the list's header and footer:
	 * one activity gives 3, with its row at index 1. It then measures and lays out the list at 360
	 * by 4000 px, which creates child views for every row, so getChildAt can be used right after
	 * this returns.
	 */
	private static ListView shown(Activity activity, int listId, int count) throws Exception {
		ListView list = activity.findViewById(listId);
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 360, 4000);
		return list;
	}

	/** Drags a finger down the list from one height to another and lets go. */
	private static void pull(View list, int fromY, int toY) {
		// Four events at a fixed x of 100, each 50 ms after the last. For pull(list, 10, 400) the
		// y values are 10, 205, 400, 400: down, a halfway move, a move to the end, then up.
		int[] steps = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { fromY, (fromY + toY) / 2, toY, toY };
		for (int i = 0; i < steps.length; i++) {
			MotionEvent event = MotionEvent.obtain(0, i * 50, steps[i], 100, ys[i], 0);
			list.dispatchTouchEvent(event);
			// The event goes back to the pool only after it has been dispatched.
			event.recycle();
		}
	}

	/**
	 * Reads the app's local database copy of the circle; null once the app has deleted it, for
	 * example after leaving.
	 */
	private static CircleEntity local(int circleId) throws Exception {
		return MingxinpianApp.dbUtils.findFirst(CircleEntity.class, WhereBuilder.b("id", "=", circleId));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The circle's screen the app opened, once its circle is read. */
	private static CircleInfoActivity circleScreen() throws Exception {
		// CircleInfoActivity.circleEntity is static and is set once the screen has loaded its
		// circle. Waiting for it keeps later menu and WebView checks from running before the
		// screen is ready.
		CircleInfoActivity info = TestBackend.next(CircleInfoActivity.class);
		TestBackend.waitFor(() -> CircleInfoActivity.circleEntity != null);
		return info;
	}

	/** Taps the first row of the 活动 tab and opens the circle's screen. */
	private static CircleInfoActivity openFirst(ActiveActivity active) throws Exception {
		// Position 0 is the list header, so position 1 is the first activity; the 3 assumes
		// exactly one activity.
		shadowOf(shown(active, R.id.circle_listview, 3)).performItemClick(1);
		return circleScreen();
	}

	private static void confirm() {
		// Presses the positive button of the most recent alert dialog, which is how leave and
		// dissolve are confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The find screen, opened from the 活动 tab. */
	private FoundActivity openFind() throws Exception {
		// The left title action of the 活动 tab opens the find screen.
		login().findViewById(R.id.title_left_action).performClick();
		return TestBackend.next(FoundActivity.class);
	}

	/** Searches on the find screen for the keyword. */
	private FoundActivity find(String keyword) throws Exception {
		FoundActivity found = openFind();
		((EditText) found.findViewById(R.id.active_name)).setText(keyword);
		found.findViewById(R.id.search_btn).performClick();
		return found;
	}

	// ---- J5: the 活动 tab ----

	@Test
	public void theActivitiesTabListsWhatILookedAtAndOpensIt() throws Exception {
		// Starts one day ahead and ends two days ahead, so the row reads not_start. City 100003
		// and place 图书馆 are expected to render as "北京朝阳区图书馆".
		int id = TestBackend.store.publishActivity(owner.id, "读书会", 5, 100003, "图书馆", System.currentTimeMillis() + DAY,
				System.currentTimeMillis() + 2 * DAY);
		TestBackend.apiAs(me.token, "circle/info", "id", String.valueOf(id));
		ActiveActivity active = login();
		View row = shown(active, R.id.circle_listview, 3).getChildAt(1);
		assertEquals("读书会", text(row, R.id.active_name));
		assertEquals("北京朝阳区图书馆", text(row, R.id.active_add_content));
		assertEquals(active.getString(R.string.not_start), text(row, R.id.date_state));
		assertEquals(active.getString(R.string.not_enter), text(row, R.id.involved_state_content));

		CircleInfoActivity info = openFirst(active);
		// Opening a row writes the circle id and its name into Settings.System under circle_id and
		// title_name.
		assertEquals(id, Settings.System.getInt(active.getContentResolver(), "circle_id", 0));
		assertEquals("读书会", Settings.System.getString(active.getContentResolver(), "title_name"));
		// The circle page is loaded with both the circle id and the current auth token in its
		// query.
		assertTrue(shadowOf(info.getWebView()).getLastLoadedUrl().contains("/custom/card/circle?id=" + id + "&token=" + PreferencesUtil.getAuthToken()));
		assertEquals("读书会", text(info.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void swipingARowAwayForgetsTheLook() throws Exception {
		published(owner.id, "旧活动", 1, 0, true);
		ActiveActivity active = login();
		ViewGroup row = (ViewGroup) shown(active, R.id.circle_listview, 3).getChildAt(1);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		shown(active, R.id.circle_listview, 2);
		// allPageCount 0 shows that the server has forgotten the look as well, not just the list.
		assertEquals(0, new JSONObject(TestBackend.apiAs(me.token, "circle/my-look", "page_index", "0", "page_count", "10"))
				.getInt("allPageCount"));
	}

	@Test
	public void moreLoadsTheNextPageUntilAShortOneAndRefreshStartsOver() throws Exception {
		// Eleven looked activities: the first page holds 10, newest first, so with a header and a
		// "more" footer the list has 12 items and row 1 is 活动10.
		for (int i = 0; i < 11; i++) {
			published(owner.id, "活动" + i, 1, 0, true);
		}
		ActiveActivity active = login();
		ListView list = shown(active, R.id.circle_listview, 12);
		assertEquals("活动10", text(list.getChildAt(1), R.id.active_name));
		// The footer is child 11, and its first child is the "more" TextView.
		TextView more = (TextView) ((ViewGroup) list.getChildAt(11)).getChildAt(0);
		more.performClick();
		// The second page holds only 活动0: 13 items, and because that page is shorter than 10 the
		// "more" footer is hidden.
		list = shown(active, R.id.circle_listview, 13);
		assertEquals("活动0", text(list.getChildAt(11), R.id.active_name));
		assertEquals(View.GONE, more.getVisibility());

		// Pulling down from y 10 to 400 refreshes, which starts again from the first page: 12
		// items and "more" visible again.
		pull(list, 10, 400);
		shown(active, R.id.circle_listview, 12);
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void theQrIconOffersTheScanner() throws Exception {
		login().findViewById(R.id.title_right_action).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The scan entry must dismiss the popup and start CaptureTwoDissmissActivity.
		popup.getContentView().findViewById(R.id.circle_dis_code).performClick();
		assertFalse(popup.isShowing());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CaptureTwoDissmissActivity.class.getName(), scan.getComponent().getClassName());
	}

	// ---- J6: finding activities ----

	@Test
	public void findsActivitiesByKeywordCityAndType() throws Exception {
		// Appending my mobile makes a keyword that only this test's three activities contain. Only
		// 围棋 has both type 3 and city 100003; 象棋 has the wrong type and 桥牌 has city 0, so exactly
		// one result should come back.
		String word = "赛" + me.mobile;
		int match = published(owner.id, "围棋" + word, 3, 100003, false);
		published(owner.id, "象棋" + word, 1, 100003, false);
		published(owner.id, "桥牌" + word, 3, 0, false);
		FoundActivity found = openFind();

		((EditText) found.findViewById(R.id.active_name)).setText(word);
		found.findViewById(R.id.type_spinner).performClick();
		// Item 3 of the type dialog is expected to show as 大型赛事.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		found.findViewById(R.id.city_spinner).performClick();
		SelectCityActivity city = TestBackend.next(SelectCityActivity.class);
		((WheelView) city.findViewById(R.id.primary_wheel_select)).setCurrentItem(1);
		((WheelView) city.findViewById(R.id.secondary_wheel_select)).setCurrentItem(3);
		// Wheel items 1 and 3 are expected to name 北京-朝阳区. answer hands the city screen's result
		// back to the find screen, which then shows the chosen city.
		city.findViewById(R.id.double_wheel_select_ok).performClick();
		TestBackend.answer(found, city);
		assertEquals("北京-朝阳区", text(found.getWindow().getDecorView(), R.id.city_spinner));
		assertEquals("大型赛事", text(found.getWindow().getDecorView(), R.id.type_spinner));

		found.findViewById(R.id.search_btn).performClick();
		ListView list = shown(found, R.id.found_result, 1);
		assertEquals("围棋" + word, text(list.getChildAt(0), R.id.active_name));
		shadowOf(list).performItemClick(0);
		CircleInfoActivity info = TestBackend.next(CircleInfoActivity.class);
		// The circle screen opened from a search result loads the page of the matched id.
		assertTrue(shadowOf(info.getWebView()).getLastLoadedUrl().contains("circle?id=" + match + "&"));
	}

	@Test
	public void findingPagesOnToTheEndAndANewSearchWithoutMatchesEmptiesTheList() throws Exception {
		String word = "展" + me.mobile;
		// Eleven matches: the first page holds 10, and the second holds one.
		for (int i = 0; i < 11; i++) {
			published(owner.id, word + i, 2, 0, false);
		}
		FoundActivity found = find(word);
		ListView list = shown(found, R.id.found_result, 10);
		// first=0, visible=10, total=10 means the last row is on screen; going idle then loads the
		// next page, giving 11 rows.
		found.onScroll(list, 0, 10, 10);
		found.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shown(found, R.id.found_result, 11);
		// Scrolling to the end again with 11 of 11 shown finds no more pages, and the app reports
		// "已加载完全部".
		found.onScroll(list, 1, 10, 11);
		found.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已加载完全部", ShadowToast.getTextOfLatestToast());

		((EditText) found.findViewById(R.id.active_name)).setText("无此活动" + me.mobile);
		found.findViewById(R.id.search_btn).performClick();
		shown(found, R.id.found_result, 0);
		assertEquals(View.VISIBLE, found.findViewById(R.id.no_result).getVisibility());
	}

	// ---- J7: a circle's screen ----

	@Test
	public void aMemberLeavesAndTheFoundListShowsIt() throws Exception {
		String word = "会" + me.mobile;
		int id = published(owner.id, word, 1, 0, false);
		// The owner imports me into the circle by my identity, so the search row reads `enter`.
		TestBackend.apiAs(owner.token, "circle/importmember", "circleId", String.valueOf(id), "identityIds", me.identityId);
		FoundActivity found = find(word);
		ListView list = shown(found, R.id.found_result, 1);
		assertEquals(found.getString(R.string.enter), text(list.getChildAt(0), R.id.involved_state_content));
		shadowOf(list).performItemClick(0);
		CircleInfoActivity info = circleScreen();

		// The operations menu decides by role: a plain member gets no edit entry, and the manage
		// button reads 退出圈子.
		View menu = TestBackend.operations(info);
		assertEquals(View.GONE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		Button exit = menu.findViewById(R.id.manager_circle_info);
		assertEquals("退出圈子", exit.getText().toString());
		exit.performClick();
		confirm();
		TestBackend.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		// After leaving, the server counts one user (the owner), and the app has deleted its local
		// copy of the circle.
		assertEquals(1, info(id).getInt("now_users"));
		assertNull(local(id));
		// Handing the circle screen's result back to the find screen refreshes the row to
		// not_enter.
		TestBackend.answer(found, info);
		list = shown(found, R.id.found_result, 1);
		assertEquals(found.getString(R.string.not_enter), text(list.getChildAt(0), R.id.involved_state_content));
	}

	@Test
	public void theManagerDissolvesTheCircle() throws Exception {
		String word = "散" + me.mobile;
		// `me` creates this circle, so the menu offers editing and 解散圈子.
		int id = published(me.id, word, 1, 0, false);
		FoundActivity found = find(word);
		shadowOf(shown(found, R.id.found_result, 1)).performItemClick(0);
		CircleInfoActivity info = circleScreen();

		View menu = TestBackend.operations(info);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		Button dissolve = menu.findViewById(R.id.manager_circle_info);
		assertEquals("解散圈子", dissolve.getText().toString());
		dissolve.performClick();
		confirm();
		// A dissolved circle closes its screen; the server then answers circle/info with a body
		// containing 10004, and the refreshed search finds nothing.
		TestBackend.waitFor(info::isFinishing);
		assertTrue(TestBackend.apiAs(me.token, "circle/info", "id", String.valueOf(id)).contains("10004"));
		TestBackend.answer(found, info);
		shown(found, R.id.found_result, 0);
	}

	@Test
	public void anOutsiderMayOnlyShareOrShowTheCode() throws Exception {
		// Looked at but not joined: both the edit and manage entries are hidden, and the QR entry
		// opens QuickMarkActivity.
		published(owner.id, "公开课", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		View menu = TestBackend.operations(info);
		assertEquals(View.GONE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.manager_circle_info).getVisibility());
		menu.findViewById(R.id.circle_info_qr).performClick();
		TestBackend.next(QuickMarkActivity.class);
	}

	@Test
	public void aMembersCardOnTheCirclePageOpensNativelyWithTheCircle() throws Exception {
		int id = published(owner.id, "茶会", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		WebView web = info.getWebView();
		// Fetches the HTML that the WebView loaded and finds a member's card link in it.
		String html = TestBackend.page(shadowOf(web).getLastLoadedUrl());
		Matcher card = Pattern.compile("href=\"([^\"]*custom/card/identity\\?id=\\d+)\"").matcher(html);
		assertTrue(card.find());
		// true means the WebViewClient handles the card link itself and opens CardViewActivity
		// natively, passing the circle's name and id as extras.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, card.group(1)));
		Intent view = TestBackend.next(CardViewActivity.class).getIntent();
		assertEquals("茶会", view.getStringExtra("card_view_identity_add_friends_msg"));
		assertEquals(String.valueOf(id), view.getStringExtra("card_view_identity_add_circleId"));
	}

	@Test
	public void anOutsiderJoinsFromTheCirclePageWithTheCardChosen() throws Exception {
		int id = published(owner.id, "球赛", 1, 0, true);
		// Gives me a second identity titled 同事; identity(1) below refers to it.
		TestBackend.apiAs(me.token, "identity/new", "identityBase.identityTitle", "同事", "nameField", "realname");
		CircleInfoActivity info = openFirst(login());
		WebView web = info.getWebView();
		Matcher join = Pattern.compile("href=\"([^\"]*custom/card/circle/join\\?id=" + id + ")\"")
				.matcher(TestBackend.page(shadowOf(web).getLastLoadedUrl()));
		assertTrue(join.find());
		// The join link is intercepted like the card link, and the app asks which of my cards to
		// join with.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, join.group(1)));
		TestBackend.chooseCard(info, 2, 1); // 同事
		// One reload of the page follows a successful join; the page then has no join link, and
		// the server records identity(1) and two users.
		TestBackend.waitFor(() -> shadowOf(web).getReloadInvocations() == 1);
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(me.identity(1), new JSONObject(TestBackend.apiAs(me.token, "circle/info", "id", String.valueOf(id))).getString("identity_id"));
		assertEquals(2, info(id).getInt("now_users"));
		assertFalse(TestBackend.page(shadowOf(web).getLastLoadedUrl()).contains("circle/join"));
		// The 活动 tab row for the circle now reads `enter`.
		View row = shown(TestBackend.tab(ActiveActivity.class), R.id.circle_listview, 3).getChildAt(1);
		assertEquals(info.getString(R.string.enter), text(row, R.id.involved_state_content));
	}

	// ---- J9: editing a circle ----

	@Test
	public void theManagerRenamesTheCircleAndGivesItALogo() throws Exception {
		int id = published(me.id, "旧名", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		TestBackend.operations(info).findViewById(R.id.edit_circle_info).performClick();
		CreateGroupActivity edit = TestBackend.next(CreateGroupActivity.class);
		EditText name = edit.findViewById(R.id.group_name);
		assertEquals("旧名", name.getText().toString());

		// Item 1 of the image dialog leads to PickBitmapActivity, which returns a 64 by 64 photo.
		// The wait lasts until a progress dialog has been shown and closed again.
		edit.findViewById(R.id.image_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestBackend.returnFile(TestBackend.next(PickBitmapActivity.class), TestBackend.photo(64, 64));
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
		edit.findViewById(R.id.circle_item_type_layout).performClick();
		((WheelView) edit.findViewById(R.id.single_wheel_select)).setCurrentItem(1);
		name.setText("新名");
		edit.findViewById(R.id.title_right_button).performClick();
		TestBackend.waitFor(edit::isFinishing);

		JSONObject circle = info(id);
		assertEquals("新名", circle.getString("natural_name"));
		assertEquals("Interest", circle.getString("memberInfoTag"));
		// The logo comes back as an http URL, so the photo was uploaded and not only shown.
		assertTrue(circle.getString("logo").startsWith("http://"));
		assertEquals("新名", local(id).getNatural_name());
		// The edit screen finishes with result code 17; answering the circle screen with it
		// reloads the page with the id and token.
		assertEquals(17, shadowOf(edit).getResultCode());
		TestBackend.answer(info, edit);
		assertTrue(shadowOf(info.getWebView()).getLastLoadedUrl().endsWith("circle?id=" + id + "&token=" + PreferencesUtil.getAuthToken()));
	}

	@Test
	public void aCircleNeedsAName() throws Exception {
		published(me.id, "名字", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		TestBackend.operations(info).findViewById(R.id.edit_circle_info).performClick();
		CreateGroupActivity edit = TestBackend.next(CreateGroupActivity.class);
		((EditText) edit.findViewById(R.id.group_name)).setText("  ");
		edit.findViewById(R.id.title_right_button).performClick();
		assertEquals("活动名称不能为空", ShadowToast.getTextOfLatestToast());
		// A rejected save shows the toast and leaves the edit screen open.
		assertFalse(edit.isFinishing());
	}
}
