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
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.activity.CreateGroupActivity;
import com.renrato.android.group.bean.CircleEntity;
import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.main.SplashActivity;
import com.renrato.android.util.PreferencesUtil;
import com.zxing.capture.CaptureTwoDissmissActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The circles and activities: the 活动 tab, finding, viewing and editing a circle. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private String mobile;
	private String token;
	private int me;
	private String ownerToken;
	private int owner;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		mobile = TestBackend.newMobile();
		JSONObject mine = TestBackend.register(mobile, "secret1");
		token = mine.getString("auth_token");
		me = mine.getInt("userId");
		JSONObject other = TestBackend.register(TestBackend.newMobile(), "secret2");
		owner = other.getInt("userId");
		ownerToken = other.getString("auth_token");
	}

	/** Logs in on the login screen and opens the main screen's first tab, 活动. */
	private ActiveActivity login() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		LoginActivity login = TestBackend.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.account_edit)).setText(mobile);
		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		TestBackend.next(MainActivity.class);
		return Robolectric.buildActivity(ActiveActivity.class).setup().get();
	}

	/** An activity published by the creator (on the web host); I looked at it when asked. */
	private int published(int creator, String name, int type, int city, boolean looked) throws Exception {
		int id = TestBackend.store.publishActivity(creator, name, type, city, "体育馆", 0, 0);
		if (looked) {
			TestBackend.apiAs(token, "circle/info", "id", String.valueOf(id));
		}
		return id;
	}

	private JSONObject info(int circleId) throws Exception {
		return new JSONObject(TestBackend.apiAs(ownerToken, "circle/info", "id", String.valueOf(circleId)));
	}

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
		int[] steps = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { fromY, (fromY + toY) / 2, toY, toY };
		for (int i = 0; i < steps.length; i++) {
			MotionEvent event = MotionEvent.obtain(0, i * 50, steps[i], 100, ys[i], 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static CircleEntity local(int circleId) throws Exception {
		return MingxinpianApp.dbUtils.findFirst(CircleEntity.class, WhereBuilder.b("id", "=", circleId));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the first row of the 活动 tab and opens the circle's screen, its circle read. */
	private static CircleInfoActivity openFirst(ActiveActivity active) throws Exception {
		shadowOf(shown(active, R.id.circle_listview, 3)).performItemClick(1);
		CircleInfoActivity info = TestBackend.next(CircleInfoActivity.class);
		TestBackend.waitFor(() -> CircleInfoActivity.circleEntity != null);
		return info;
	}

	/** Taps "操作" on the circle's screen: the popup's buttons. */
	private static View operations(CircleInfoActivity info) {
		info.findViewById(R.id.title_right_button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Searches on the find screen for the keyword, opened from the 活动 tab. */
	private FoundActivity find(String keyword) throws Exception {
		login().findViewById(R.id.title_left_action).performClick();
		FoundActivity found = TestBackend.next(FoundActivity.class);
		((EditText) found.findViewById(R.id.active_name)).setText(keyword);
		found.findViewById(R.id.search_btn).performClick();
		return found;
	}

	/** Hands the answer of an opened screen back to the screen that opened it for a result. */
	private static void answer(Activity caller, Activity opened) {
		Intent intent;
		do {
			intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		} while (!opened.getClass().getName().equals(intent.getComponent().getClassName()));
		shadowOf(caller).receiveResult(intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
	}

	private static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---- J5: the 活动 tab ----

	@Test
	public void theActivitiesTabListsWhatILookedAtAndOpensIt() throws Exception {
		int id = TestBackend.store.publishActivity(owner, "读书会", 5, 100003, "图书馆", System.currentTimeMillis() + DAY,
				System.currentTimeMillis() + 2 * DAY);
		TestBackend.apiAs(token, "circle/info", "id", String.valueOf(id));
		ActiveActivity active = login();
		View row = shown(active, R.id.circle_listview, 3).getChildAt(1);
		assertEquals("读书会", text(row, R.id.active_name));
		assertEquals("北京朝阳区图书馆", text(row, R.id.active_add_content));
		assertEquals(active.getString(R.string.not_start), text(row, R.id.date_state));
		assertEquals(active.getString(R.string.not_enter), text(row, R.id.involved_state_content));

		CircleInfoActivity info = openFirst(active);
		assertEquals(id, Settings.System.getInt(active.getContentResolver(), "circle_id", 0));
		assertEquals("读书会", Settings.System.getString(active.getContentResolver(), "title_name"));
		assertTrue(shadowOf(info.getWebView()).getLastLoadedUrl().contains("/custom/card/circle?id=" + id + "&token=" + PreferencesUtil.getAuthToken()));
		assertEquals("读书会", text(info.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void swipingARowAwayForgetsTheLook() throws Exception {
		published(owner, "旧活动", 1, 0, true);
		ActiveActivity active = login();
		ViewGroup row = (ViewGroup) shown(active, R.id.circle_listview, 3).getChildAt(1);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		shown(active, R.id.circle_listview, 2);
		assertEquals(0, new JSONObject(TestBackend.apiAs(token, "circle/my-look", "page_index", "0", "page_count", "10"))
				.getInt("allPageCount"));
	}

	@Test
	public void moreLoadsTheNextPageUntilAShortOneAndRefreshStartsOver() throws Exception {
		for (int i = 0; i < 11; i++) {
			published(owner, "活动" + i, 1, 0, true);
		}
		ActiveActivity active = login();
		ListView list = shown(active, R.id.circle_listview, 12);
		assertEquals("活动10", text(list.getChildAt(1), R.id.active_name));
		TextView more = (TextView) ((ViewGroup) list.getChildAt(11)).getChildAt(0);
		more.performClick();
		list = shown(active, R.id.circle_listview, 13);
		assertEquals("活动0", text(list.getChildAt(11), R.id.active_name));
		assertEquals(View.GONE, more.getVisibility());

		pull(list, 10, 400);
		shown(active, R.id.circle_listview, 12);
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void theQrIconOffersTheScanner() throws Exception {
		login().findViewById(R.id.title_right_action).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.circle_dis_code).performClick();
		assertFalse(popup.isShowing());
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CaptureTwoDissmissActivity.class.getName(), scan.getComponent().getClassName());
	}

	// ---- J6: finding activities ----

	@Test
	public void findsActivitiesByKeywordCityAndType() throws Exception {
		String word = "赛" + mobile;
		int match = published(owner, "围棋" + word, 3, 100003, false);
		published(owner, "象棋" + word, 1, 100003, false);
		published(owner, "桥牌" + word, 3, 0, false);
		login().findViewById(R.id.title_left_action).performClick();
		FoundActivity found = TestBackend.next(FoundActivity.class);

		((EditText) found.findViewById(R.id.active_name)).setText(word);
		found.findViewById(R.id.type_spinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		found.findViewById(R.id.city_spinner).performClick();
		SelectCityActivity city = TestBackend.next(SelectCityActivity.class);
		((WheelView) city.findViewById(R.id.primary_wheel_select)).setCurrentItem(1);
		((WheelView) city.findViewById(R.id.secondary_wheel_select)).setCurrentItem(3);
		city.findViewById(R.id.double_wheel_select_ok).performClick();
		answer(found, city);
		assertEquals("北京-朝阳区", text(found.getWindow().getDecorView(), R.id.city_spinner));
		assertEquals("大型赛事", text(found.getWindow().getDecorView(), R.id.type_spinner));

		found.findViewById(R.id.search_btn).performClick();
		ListView list = shown(found, R.id.found_result, 1);
		assertEquals("围棋" + word, text(list.getChildAt(0), R.id.active_name));
		shadowOf(list).performItemClick(0);
		CircleInfoActivity info = TestBackend.next(CircleInfoActivity.class);
		assertTrue(shadowOf(info.getWebView()).getLastLoadedUrl().contains("circle?id=" + match + "&"));
	}

	@Test
	public void findingPagesOnToTheEndAndANewSearchWithoutMatchesEmptiesTheList() throws Exception {
		String word = "展" + mobile;
		for (int i = 0; i < 11; i++) {
			published(owner, word + i, 2, 0, false);
		}
		FoundActivity found = find(word);
		ListView list = shown(found, R.id.found_result, 10);
		found.onScroll(list, 0, 10, 10);
		found.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shown(found, R.id.found_result, 11);
		found.onScroll(list, 1, 10, 11);
		found.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("已加载完全部", ShadowToast.getTextOfLatestToast());

		((EditText) found.findViewById(R.id.active_name)).setText("无此活动" + mobile);
		found.findViewById(R.id.search_btn).performClick();
		shown(found, R.id.found_result, 0);
		assertEquals(View.VISIBLE, found.findViewById(R.id.no_result).getVisibility());
	}

	// ---- J7: a circle's screen ----

	@Test
	public void aMemberLeavesAndTheFoundListShowsIt() throws Exception {
		String word = "会" + mobile;
		int id = published(owner, word, 1, 0, false);
		String mine = new JSONArray(TestBackend.apiAs(token, "identity/my")).getJSONObject(0).getString("identityId");
		TestBackend.apiAs(ownerToken, "circle/importmember", "circleId", String.valueOf(id), "identityIds", mine);
		FoundActivity found = find(word);
		ListView list = shown(found, R.id.found_result, 1);
		assertEquals(found.getString(R.string.enter), text(list.getChildAt(0), R.id.involved_state_content));
		shadowOf(list).performItemClick(0);
		CircleInfoActivity info = TestBackend.next(CircleInfoActivity.class);
		TestBackend.waitFor(() -> CircleInfoActivity.circleEntity != null);

		View menu = operations(info);
		assertEquals(View.GONE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		Button exit = menu.findViewById(R.id.manager_circle_info);
		assertEquals("退出圈子", exit.getText().toString());
		exit.performClick();
		confirm();
		TestBackend.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, info(id).getInt("now_users"));
		assertNull(local(id));
		answer(found, info);
		list = shown(found, R.id.found_result, 1);
		assertEquals(found.getString(R.string.not_enter), text(list.getChildAt(0), R.id.involved_state_content));
	}

	@Test
	public void theManagerDissolvesTheCircle() throws Exception {
		String word = "散" + mobile;
		int id = published(me, word, 1, 0, false);
		FoundActivity found = find(word);
		shadowOf(shown(found, R.id.found_result, 1)).performItemClick(0);
		CircleInfoActivity info = TestBackend.next(CircleInfoActivity.class);
		TestBackend.waitFor(() -> CircleInfoActivity.circleEntity != null);

		View menu = operations(info);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		Button dissolve = menu.findViewById(R.id.manager_circle_info);
		assertEquals("解散圈子", dissolve.getText().toString());
		dissolve.performClick();
		confirm();
		TestBackend.waitFor(info::isFinishing);
		assertTrue(TestBackend.apiAs(token, "circle/info", "id", String.valueOf(id)).contains("10004"));
		answer(found, info);
		shown(found, R.id.found_result, 0);
	}

	@Test
	public void anOutsiderMayOnlyShareOrShowTheCode() throws Exception {
		published(owner, "公开课", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		View menu = operations(info);
		assertEquals(View.GONE, menu.findViewById(R.id.edit_circle_info).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.manager_circle_info).getVisibility());
		menu.findViewById(R.id.circle_info_qr).performClick();
		TestBackend.next(QuickMarkActivity.class);
	}

	@Test
	public void aMembersCardOnTheCirclePageOpensNativelyWithTheCircle() throws Exception {
		int id = published(owner, "茶会", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		WebView web = info.getWebView();
		String html = page(shadowOf(web).getLastLoadedUrl());
		Matcher card = Pattern.compile("href=\"([^\"]*custom/card/identity\\?id=\\d+)\"").matcher(html);
		assertTrue(card.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, card.group(1)));
		Intent view = TestBackend.next(CardViewActivity.class).getIntent();
		assertEquals("茶会", view.getStringExtra("card_view_identity_add_friends_msg"));
		assertEquals(String.valueOf(id), view.getStringExtra("card_view_identity_add_circleId"));
	}

	// ---- J9: editing a circle ----

	@Test
	public void theManagerRenamesTheCircleAndGivesItALogo() throws Exception {
		int id = published(me, "旧名", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		operations(info).findViewById(R.id.edit_circle_info).performClick();
		CreateGroupActivity edit = TestBackend.next(CreateGroupActivity.class);
		EditText name = edit.findViewById(R.id.group_name);
		assertEquals("旧名", name.getText().toString());

		edit.findViewById(R.id.image_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PickBitmapActivity pick = TestBackend.next(PickBitmapActivity.class);
		Intent picker = shadowOf(pick).getNextStartedActivityForResult().intent;
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(pick).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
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
		assertTrue(circle.getString("logo").startsWith("http://"));
		assertEquals("新名", local(id).getNatural_name());
		assertEquals(17, shadowOf(edit).getResultCode());
		answer(info, edit);
		assertTrue(shadowOf(info.getWebView()).getLastLoadedUrl().endsWith("circle?id=" + id + "&token=" + PreferencesUtil.getAuthToken()));
	}

	@Test
	public void aCircleNeedsAName() throws Exception {
		published(me, "名字", 1, 0, true);
		CircleInfoActivity info = openFirst(login());
		operations(info).findViewById(R.id.edit_circle_info).performClick();
		CreateGroupActivity edit = TestBackend.next(CreateGroupActivity.class);
		((EditText) edit.findViewById(R.id.group_name)).setText("  ");
		edit.findViewById(R.id.title_right_button).performClick();
		assertEquals("活动名称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}
}
