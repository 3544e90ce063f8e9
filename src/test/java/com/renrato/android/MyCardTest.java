/*
 * Exercises the card list on the 我 tab (MyNewsCardActivity) and the card editor
 * (CardEditActivity). Tests drive the UI with clicks, typed text and wheel picks, then read the
 * result both from views and from the server through api calls signed with the test account's
 * token. Helpers find views by their shown text, climb to the view that takes a tap, and wait
 * until a server condition holds. Each test gets a fresh account from setUp, and most first open
 * the list through openMyCards, which logs in and waits for the list's adapter.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.card.edit.activity.ShowNameActivity;
import com.renrato.android.card.edit.activity.SingletureActivity;
import com.renrato.android.card.view.CricleActiveDialog;
import com.renrato.android.group.activity.GroupMainActivity;
import com.renrato.android.message.activity.MyDamendActivity;
import com.renrato.android.util.PreferencesUtil;
import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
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

/** The "我" tab's card list (J17) and the card editor (J19), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyCardTest {
	/**
	 * The account set up for the current test; its token signs every api call.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
	}

	/**
	 * Wraps checked exceptions in RuntimeException, so api can be called inside Check lambdas that
	 * may throw only JSONException.
	 */
	private String api(String path, String... keysAndValues) {
		try {
			return TestBackend.apiAs(me.token, path, keysAndValues);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The server's card list for this account; card(index) and the tests index into it.
	 */
	private JSONArray myCards() throws JSONException {
		return new JSONArray(api("identity/my"));
	}

	private JSONObject card(int index) throws JSONException {
		// Each call fetches the card list again and then the detail of the card at index, so every
		// call sends two requests and sees the latest server state.
		return new JSONObject(api("identity/detail", "identityId", myCards().getJSONObject(index).getString("identityId")));
	}

	/** Waits for the server to show it. */
	private interface Check {
		boolean ok() throws JSONException;
	}

	/**
	 * A JSONException inside the check counts as false, so a field the server has not written yet
	 * does not fail the test.
	 */
	private static void until(Check check) throws Exception {
		TestBackend.waitFor(() -> {
			try {
				return check.ok();
			} catch (JSONException e) {
				return false;
			}
		});
	}

	/** Logs in on the login screen, then opens the "我" tab. */
	private MyNewsCardActivity openMyCards() throws Exception {
		TestBackend.logIn(me);
		MyNewsCardActivity my = TestBackend.tab(MyNewsCardActivity.class);
		// Waiting for a non-null adapter keeps the later getCount and getView calls from failing
		// on null.
		TestBackend.waitFor(() -> list(my).getAdapter() != null);
		return my;
	}

	private static ListView list(Activity my) {
		return (ListView) my.findViewById(R.id.my_card_listview);
	}

	private static View row(MyNewsCardActivity my, int position) {
		// Builds a fresh row view from the adapter, passing no view to reuse, and returns its
		// inner layout, which is the part that takes the tap.
		return list(my).getAdapter().getView(position, null, list(my)).findViewById(R.id.setting_activity_info_layout);
	}

	private static CardEditActivity edit(View row) throws Exception {
		row.performClick();
		CardEditActivity edit = TestBackend.next(CardEditActivity.class);
		// The editor counts as ready once a shown 性别 label exists.
		TestBackend.waitFor(() -> find(edit, "性别") != null);
		return edit;
	}

	/** The shown text views with this text, in layout order. */
	private static List<TextView> all(View view, String text, List<TextView> found) {
		// Only shown views match, so hidden views with the same text are skipped.
		if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			found.add((TextView) view);
		}
		// Children are visited after their parent, depth first, which gives layout order; the
		// instanceof test in the loop condition ends the recursion at once for a plain view.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all(((ViewGroup) view).getChildAt(i), text, found);
		}
		return found;
	}

	private static TextView find(Activity activity, String text) {
		List<TextView> found = all(activity.getWindow().getDecorView(), text, new ArrayList<TextView>());
		// Returns null when nothing matches, which callers use to wait for a view to appear or to
		// vanish.
		return found.isEmpty() ? null : found.get(0);
	}

	/** Taps the text, or the row around it that takes the tap. */
	private static void tap(Activity activity, String text) {
		View view = find(activity, text);
		// The text must sit inside an ancestor that has a click listener; otherwise the climb
		// reaches the top of the view tree and fails.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View row(Activity activity, String text) {
		// The row is the label's direct parent, so tick finds the check box next to that label.
		return (View) find(activity, text).getParent();
	}

	private static CheckBox tick(Activity activity, String text) {
		return (CheckBox) row(activity, text).findViewById(R.id.show_name_child_check);
	}

	private static String started() throws Exception {
		TestBackend.waitFor(() -> true);
		// Robolectric returns the oldest started activity not yet read, so calls to started must
		// follow the order in which the screens were opened.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	private static void save(Activity parent, Activity detail) throws Exception {
		// The right title button saves the detail screen, and back then returns to parent so that
		// the parent receives the result.
		detail.findViewById(R.id.title_right_button).performClick();
		TestBackend.back(parent, detail);
	}

	@Test
	public void listsMyCardsAndOpensTheFooterEntries() throws Exception {
		// The real name is set on the server before the list loads, so row 0 shows 张三.
		api("user/baseinfo/update", "realname", "张三");
		MyNewsCardActivity my = openMyCards();
		// The adapter counts one more row than there are cards: one card gives 2 here, and two
		// cards give 3 in the next test.
		assertEquals(2, list(my).getAdapter().getCount());
		View card = row(my, 0);
		assertEquals("张三", ((TextView) card.findViewById(R.id.setting_name_textview)).getText().toString());
		assertEquals("朋友", ((TextView) card.findViewById(R.id.identity_state_name_textview)).getText().toString());
		assertTrue(my.findViewById(R.id.add_new_card_item).isShown());

		// Each footer tap is followed by started(), so the activities are checked in the order
		// they were tapped.
		my.findViewById(R.id.my_demand_item).performClick();
		assertEquals(MyDamendActivity.class.getName(), started());
		my.findViewById(R.id.my_activity_item).performClick();
		assertEquals(GroupMainActivity.class.getName(), started());
		my.findViewById(R.id.push_activity_item).performClick();
		// push_activity_item opens a dialog, not an activity, so it is checked through the latest
		// dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof CricleActiveDialog);
		my.findViewById(R.id.title_right_button).performClick();
		assertEquals(SettingsActivity.class.getName(), started());
	}

	@Test
	public void aNewCardIsMadeOnceOnItsFirstEditAndListed() throws Exception {
		MyNewsCardActivity my = openMyCards();
		my.findViewById(R.id.add_new_card_item).performClick();
		CardEditActivity edit = TestBackend.next(CardEditActivity.class);
		TestBackend.waitFor(() -> find(edit, "性别") != null);
		assertEquals("朋友", ((TextView) edit.findViewById(R.id.title)).getText().toString());
		// Opening the editor for a new card does not create it; the server still lists one card.
		assertEquals(1, myCards().length());

		tap(edit, "添加工作经历");
		WorkDetailActivity work = TestBackend.next(WorkDetailActivity.class);
		((TextView) work.findViewById(R.id.edit_work_detail_company_name)).setText("示例公司");
		save(edit, work);
		// The work entry is the first edit, so it creates the second card, and until waits for
		// that card to exist and hold one work entry.
		until(() -> myCards().length() == 2 && card(1).getJSONArray("work").length() == 1);
		row(edit, "性别").findViewById(R.id.show_name_child_content).performClick();
		// The sex is confirmed through SelectSexActivity, and the server must then store 1 for it.
		TestBackend.pick(edit, SelectSexActivity.class, R.id.single_wheel_select_ok);
		tick(edit, "手机").performClick();
		until(() -> card(1).getJSONObject("basicInfo").getInt("sex") == 1
				&& card(1).getJSONObject("contact").getString("mobile").equals(me.mobile));
		// There are still two cards after three edits, so the later edits update the card the
		// first edit made.
		assertEquals(2, myCards().length());

		edit.finish();
		// After the editor closes, the list must show 3 rows for the two cards and hide the add
		// entry.
		TestBackend.back(my, edit);
		TestBackend.waitFor(() -> list(my).getAdapter().getCount() == 3);
		assertFalse(my.findViewById(R.id.add_new_card_item).isShown());
	}

	@Test
	public void aLongPressDeletesACard() throws Exception {
		// A second card, 同事, is made on the server before login, so the list starts with 3 rows.
		api("identity/new", "identityBase.identityTitle", "同事", "identityBase.domain", "friend");
		MyNewsCardActivity my = openMyCards();
		assertEquals(3, list(my).getAdapter().getCount());
		// Row 1 is the 同事 card; item 0 of the long-press dialog deletes it, which leaves only 朋友.
		row(my, 1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestBackend.waitFor(() -> list(my).getAdapter().getCount() == 2);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, myCards().length());
		assertEquals("朋友", myCards().getJSONObject(0).getString("identityTitle"));
	}

	@Test
	public void editsTheSectionsOfACard() throws Exception {
		CardEditActivity edit = edit(row(openMyCards(), 0));
		edit.findViewById(R.id.card_name).performClick();
		ShowNameActivity name = TestBackend.next(ShowNameActivity.class);
		// The name group's first child is the name entry this test fills in.
		ViewGroup names = (ViewGroup) name.findViewById(R.id.show_name_group);
		((TextView) names.getChildAt(0).findViewById(R.id.show_name_child_content)).setText("张三");
		save(edit, name);
		assertEquals("张三", ((TextView) edit.findViewById(R.id.card_name)).getText().toString());

		tap(edit, "添加工作经历");
		WorkDetailActivity work = TestBackend.next(WorkDetailActivity.class);
		((TextView) work.findViewById(R.id.edit_work_detail_company_name)).setText("示例公司");
		((TextView) work.findViewById(R.id.edit_work_detail_position)).setText("经理");
		save(edit, work);
		// The last shown 添加 label is tapped, since several sections show the same text; it opens
		// the education screen.
		List<TextView> adds = all(edit.getWindow().getDecorView(), "添加", new ArrayList<TextView>());
		adds.get(adds.size() - 1).performClick();
		LearnDetailActivity learn = TestBackend.next(LearnDetailActivity.class);
		((TextView) learn.findViewById(R.id.edit_learn_detail_school_name)).setText("示例大学");
		learn.findViewById(R.id.text_learn_detail_school_in_year).performClick();
		TestBackend.pick(learn, SelectYearActivity.class, R.id.single_wheel_select_ok);
		learn.findViewById(R.id.text_learn_detail_school_type).performClick();
		TestBackend.pick(learn, SelectSchoolTypeActivity.class, R.id.single_wheel_select_ok);
		save(edit, learn);

		row(edit, "QQ").findViewById(R.id.show_name_child_content).performClick();
		// The QQ number is typed into the note dialog and confirmed, after which the QQ row must
		// be ticked.
		Dialog note = ShadowDialog.getLatestDialog();
		((TextView) note.findViewById(R.id.note_information_textview)).setText("10001");
		note.findViewById(R.id.dialog_notename_confirm).performClick();
		edit.findViewById(R.id.card_about_me).performClick();
		// The first entry on the about-me screen is ticked, and the server's aboutMe then reads
		// 示例公司 经理, the company and the position joined by a space.
		SingletureActivity about = TestBackend.next(SingletureActivity.class);
		((ViewGroup) about.findViewById(R.id.show_name_group)).getChildAt(0).findViewById(R.id.show_name_child_check).performClick();
		save(edit, about);

		edit.findViewById(R.id.card_avantar_view).performClick();
		// Item 1 of the avatar dialog leads to PickBitmapActivity, which returns a 48 by 48 photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestBackend.returnFile(TestBackend.next(PickBitmapActivity.class), TestBackend.photo(48, 48));

		// Waits until the logo, both detail lists and the QQ tick are in place, then reads the
		// card once for the remaining checks.
		until(() -> card(0).getJSONObject("identityBase").has("myLogo") && card(0).getJSONArray("work").length() == 1
				&& card(0).getJSONArray("learning").length() == 1 && tick(edit, "QQ").isChecked());
		JSONObject card = card(0);
		JSONObject base = card.getJSONObject("identityBase");
		assertEquals("张三", base.getString("displayName"));
		assertEquals("示例公司 经理", base.getString("aboutMe"));
		assertEquals("经理", card.getJSONArray("work").getJSONObject(0).getString("positionName"));
		JSONObject school = card.getJSONArray("learning").getJSONObject(0);
		assertEquals("示例大学", school.getString("schoolName"));
		assertEquals(edit.getString(R.string.high_school), school.getString("schoolType"));
		// Any four-digit year passes, since the year wheel was confirmed without choosing a value.
		assertTrue(school.getString("schoolInYear").matches("\\d{4}"));
		assertEquals("10001", card.getJSONObject("contact").getString("qq"));
	}

	@Test
	public void theChosenNameStaysTickedWhenTappedAgain() throws Exception {
		CardEditActivity edit = edit(row(openMyCards(), 0));
		edit.findViewById(R.id.card_name).performClick();
		ShowNameActivity name = TestBackend.next(ShowNameActivity.class);
		CheckBox nickname = ((ViewGroup) name.findViewById(R.id.show_name_group)).getChildAt(1).findViewById(R.id.show_name_child_check);
		assertFalse(nickname.isChecked());
		// Tapping the unticked nickname twice must leave it ticked: a second tap on the chosen
		// name does not clear it.
		nickname.performClick();
		nickname.performClick();
		assertTrue(nickname.isChecked());
	}

	@Test
	public void theOperationsDialogShowsTheQrCodeSharesAndPreviews() throws Exception {
		CardEditActivity edit = edit(row(openMyCards(), 0));
		// Opens the operations dialog three times and taps entries 0, 1 and 2 in turn; the
		// activities and the dialog these open are checked afterwards in the same order.
		for (int entry = 0; entry < 3; entry++) {
			edit.findViewById(R.id.title_right_button).performClick();
			ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.card_card_list);
			menu.getAdapter().getView(entry, null, menu).findViewById(R.id.ceate_card_layout).performClick();
		}
		// Entry 0 starts CardViewActivity with the card's IdentityInfo, matched by identityId.
		Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CardViewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(myCards().getJSONObject(0).getInt("identityId"),
				((IdentityInfo) preview.getSerializableExtra("identity_info")).getIdentityId());
		assertEquals(QuickMarkActivity.class.getName(), started());
		// Entry 2 first shows a progress dialog; once that is gone, the share list has 4 + 1
		// items.
		TestBackend.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(4 + 1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void theTicksChooseWhatTheCardShows() throws Exception {
		// Three work entries are made: 甲公司 and 校友会 will be on the card, 乙公司 will not, and 校友会 is
		// part-time.
		String first = new JSONObject(api("user/work/new", "companyName", "甲公司", "currented", "1", "parttime", "0")).getString("id");
		api("user/work/new", "companyName", "乙公司", "currented", "1", "parttime", "0");
		String club = new JSONObject(api("user/work/new", "companyName", "校友会", "currented", "1", "parttime", "1")).getString("id");
		api("user/baseinfo/update", "sex", "0");
		// The card starts with 甲公司, 校友会 and the sex field shown, so the first two ticks read
		// checked.
		api("identity/update", "identityBase.identityId", myCards().getJSONObject(0).getString("identityId"),
				"newUserWorkIds", first + "," + club, "newBaseInfoFields", "sex");
		CardEditActivity edit = edit(row(openMyCards(), 0));
		assertTrue(tick(edit, "甲公司").isChecked());
		assertTrue(tick(edit, "性别").isChecked());

		// Ticking 乙公司 must untick 甲公司, and 邮箱 must stay unticked after its tap.
		tick(edit, "乙公司").performClick();
		tick(edit, "性别").performClick();
		tick(edit, "邮箱").performClick();
		assertFalse(tick(edit, "甲公司").isChecked());
		assertFalse(tick(edit, "邮箱").isChecked());
		// An unticked sex is stored as -1 on the card.
		until(() -> card(0).getJSONObject("basicInfo").getInt("sex") == -1);
		// The card then lists 乙公司 first and still holds two work entries.
		until(() -> card(0).getJSONArray("work").length() == 2
				&& card(0).getJSONArray("work").getJSONObject(0).getString("companyName").equals("乙公司"));

		// Deleting 校友会 by long press removes it from the card and from the user's own record.
		row(edit, "校友会").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestBackend.waitFor(() -> find(edit, "校友会") == null);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, card(0).getJSONArray("work").length());
		// The fields value All asks for the full user record, which must no longer mention 校友会.
		assertFalse(api("user/info/detail", "fields", "All").contains("校友会"));
	}

	@Test
	public void theDetailScreensSuggestNamesOthersUsed() throws Exception {
		// A second account adds the company, so the suggestion must come from a name another user
		// entered.
		String other = TestBackend.account("secret2").token;
		TestBackend.apiAs(other, "user/work/new", "companyName", "示例科技有限公司");
		// This account's token is stored first, so the screen built directly with index -1 makes
		// its requests as this account.
		PreferencesUtil.setAuthToken(me.token);
		WorkDetailActivity work = Robolectric.buildActivity(WorkDetailActivity.class,
				new Intent().putExtra("index", -1)).setup().get();
		AutoCompleteTextView company = (AutoCompleteTextView) work.findViewById(R.id.edit_work_detail_company_name);
		company.setText("示例科技");
		TestBackend.waitFor(company::isPopupShowing);
		assertEquals("示例科技有限公司", company.getAdapter().getItem(0));
		company.setListSelection(0);
		company.performCompletion();
		assertEquals("示例科技有限公司", company.getText().toString());
		// After the suggestion is picked, the popup must stay closed through thirty waits, so the
		// completed text does not reopen it.
		for (int i = 0; i < 30; i++) {
			TestBackend.waitFor(() -> true);
		}
		assertFalse(company.isPopupShowing());
	}
}
