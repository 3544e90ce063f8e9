/*
 * Robolectric tests of the profile screen reached from Settings, run against TestBackend started
 * in setUp with a signed-in account whose token the helpers share. Each test drives the screen as
 * a user would, through helpers that open it, type into fields, confirm pickers, set the birthday
 * and add or open list rows. It then checks what the server stored by reading the full detail
 * record through the API. Any server-side preparation goes through the same API before the screen
 * is opened, so the screen loads that state.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My profile (J20): Settings' "my info", its pickers, lists and detail screens. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {
	/**
	 * Token of the account signed in for the current test; detail() and the server-side
	 * preparation calls act as this account.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		token = TestBackend.signedIn().token;
	}

	private JSONObject detail() {
		try {
			// Asks for every field group ("All"), so basicInfo, contact, interest and place can
			// all be read from one result.
			return new JSONObject(TestBackend.apiAs(token, "user/info/detail", "fields", "All"));
		} catch (Exception e) {
			// Checked exceptions are wrapped so this can be called inside waitFor conditions
			// without a throws clause.
			throw new RuntimeException(e);
		}
	}

	private static MyInfoActivity open() throws Exception {
		// A fresh SettingsActivity is built on each call, so calling open() twice gives a second,
		// newly loaded profile screen.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.myinfo_layout).performClick();
		MyInfoActivity info = TestBackend.next(MyInfoActivity.class);
		// The place list's adapter is taken as the sign that the profile has loaded; the helpers
		// and assertions that follow read views filled by that load.
		TestBackend.waitFor(() -> ((ListView) info.findViewById(R.id.list_place_info)).getAdapter() != null);
		return info;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types into a field as a person does: the field takes the focus first. */
	private static void type(Activity activity, int id, String text) {
		shadowOf(activity).setCurrentFocus(activity.findViewById(id));
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Opens the picker for a field and confirms it with the given OK button without turning any
	 * wheel, so the wheel's first entry is what gets chosen.
	 */
	private static void pick(MyInfoActivity info, int field, Class<? extends Activity> picker, int ok) throws Exception {
		info.findViewById(field).performClick();
		TestBackend.pick(info, picker, ok);
	}

	private static void birthday(MyInfoActivity info, int year, int month, int day) throws Exception {
		info.findViewById(R.id.text_basic_info_birthday).performClick();
		// The birthday field opens a DatePickerDialog, taken here as the latest dialog shown.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month is zero-based as in DatePickerDialog: month 4 is May, so (1990, 4, 7) is stored as
		// 1990-05-07.
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> true);
	}

	/**
	 * Adds one interest or place: the add link opens the detail screen, the name is typed, the
	 * title bar's right button saves, and the helper returns to the profile screen.
	 */
	private static <T extends Activity> void add(MyInfoActivity info, int link, Class<T> screen, int name, String text)
			throws Exception {
		info.findViewById(link).performClick();
		T detail = TestBackend.next(screen);
		((TextView) detail.findViewById(name)).setText(text);
		detail.findViewById(R.id.title_right_button).performClick();
		TestBackend.back(info, detail);
	}

	private static <T extends Activity> T openRow(MyInfoActivity info, int list, Class<T> screen) throws Exception {
		ListView rows = (ListView) info.findViewById(list);
		// The row view is built from the adapter for position 0 rather than taken from the list's
		// children, which may not exist before layout; position 0 and id 0 select the first row.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return TestBackend.next(screen);
	}

	@Test
	public void editsMyProfileFromTheSettings() throws Exception {
		MyInfoActivity info = open();
		type(info, R.id.edit_basic_info_nick_name, "小张");
		// Each picker is confirmed without being moved, so the saved values are the first entries:
		// sex 1, relationship Secrecy, and the same city for home and hometown.
		pick(info, R.id.text_basic_info_sex, SelectSexActivity.class, R.id.single_wheel_select_ok);
		pick(info, R.id.text_basic_info_relationship, SelectRelationshipActivity.class, R.id.single_wheel_select_ok);
		pick(info, R.id.text_basic_info_bloodtype, SelectBloodTypeActivity.class, R.id.single_wheel_select_ok);
		pick(info, R.id.text_basic_info_city, SelectCityActivity.class, R.id.double_wheel_select_ok);
		pick(info, R.id.text_basic_info_hometown_city, SelectCityActivity.class, R.id.double_wheel_select_ok);
		// 7 May 1990 falls in a Horse year and under Taurus, shown as 马 and 金牛座 and stored as
		// Horse and Bull.
		birthday(info, 1990, 4, 7);
		assertEquals("马", text(info, R.id.text_basic_info_lunar));
		assertEquals("金牛座", text(info, R.id.text_basic_info_star));
		// Saves the basic info group; contact info has its own save button.
		info.findViewById(R.id.btn_edit_basic_info).performClick();
		type(info, R.id.edit_contact_info_weibo, "weibo-zhang");
		info.findViewById(R.id.btn_edit_contact_info).performClick();
		add(info, R.id.text_interest_info_add, InterestDetailActivity.class, R.id.edit_interest_detail_name, "读书");
		// The place section's add link is clicked only once it is visible after the interest has
		// been added.
		TestBackend.waitFor(() -> info.findViewById(R.id.text_place_info_add).isShown());
		add(info, R.id.text_place_info_add, PlaceDetailActivity.class, R.id.edit_place_detail_name, "上海");
		// One row in the place list shows that the place save has come back to the screen.
		TestBackend.waitFor(() -> ((ListView) info.findViewById(R.id.list_place_info)).getCount() == 1);

		JSONObject detail = detail();
		JSONObject basic = detail.getJSONObject("basicInfo");
		assertEquals("小张", basic.getString("nickname"));
		assertEquals(1, basic.getInt("sex"));
		assertEquals("Secrecy", basic.getString("relationship"));
		// Blood type is compared with the text the screen shows rather than with a fixed value.
		assertEquals(text(info, R.id.text_basic_info_bloodtype), basic.getString("bloodType"));
		assertEquals("1990-05-07", basic.getString("birthday"));
		assertEquals("Horse", basic.getString("lunar"));
		assertEquals("Bull", basic.getString("star"));
		// Both city pickers were confirmed at their first entry, so the codes and the shown names
		// match.
		assertEquals(basic.getInt("cityCode"), basic.getInt("hometownCityCode"));
		assertEquals(text(info, R.id.text_basic_info_city), text(info, R.id.text_basic_info_hometown_city));
		assertEquals("weibo-zhang", detail.getJSONObject("contact").getString("weibo"));
		assertEquals("读书", detail.getJSONArray("interest").getJSONObject(0).getString("name"));
		assertEquals("上海", detail.getJSONArray("place").getJSONObject(0).getString("name"));
	}

	@Test
	public void confirmingThePickersKeepsTheFirstEntries() throws Exception {
		// Sets sex 1 and relationship Secrecy on the server before the screen loads, so the
		// pickers open on those values.
		TestBackend.apiAs(token, "user/baseinfo/update", "sex", "1", "relationship", "Secrecy");
		MyInfoActivity info = open();
		// Sex 1 is shown as 男.
		assertEquals("男", text(info, R.id.text_basic_info_sex));
		pick(info, R.id.text_basic_info_sex, SelectSexActivity.class, R.id.single_wheel_select_ok);
		pick(info, R.id.text_basic_info_relationship, SelectRelationshipActivity.class, R.id.single_wheel_select_ok);
		type(info, R.id.edit_basic_info_nick_name, "小张");
		info.findViewById(R.id.btn_edit_basic_info).performClick();
		// The nickname change marks that the save reached the server; sex and relationship are
		// then checked to be unchanged by the confirmed pickers.
		TestBackend.waitFor(() -> detail().optJSONObject("basicInfo").optString("nickname").equals("小张"));
		JSONObject basic = detail().getJSONObject("basicInfo");
		assertEquals(1, basic.getInt("sex"));
		assertEquals("Secrecy", basic.getString("relationship"));
	}

	@Test
	public void aGoatYearAndACapricornBirthdayShowTheirOwnNames() throws Exception {
		MyInfoActivity info = open();
		// Month 0 is January, so the date is 10 January 1991, expected to show 羊 and 摩羯座.
		birthday(info, 1991, 0, 10);
		assertEquals("羊", text(info, R.id.text_basic_info_lunar));
		assertEquals("摩羯座", text(info, R.id.text_basic_info_star));
		// Focus is put on the name field, as type() would do, although nothing is typed before the
		// save.
		shadowOf(info).setCurrentFocus(info.findViewById(R.id.edit_basic_info_name));
		info.findViewById(R.id.btn_edit_basic_info).performClick();
		TestBackend.waitFor(() -> detail().optJSONObject("basicInfo").optString("star").equals("Goat"));
		assertEquals("Goat", detail().getJSONObject("basicInfo").getString("lunar"));

		// A second screen, opened fresh from Settings, must show the same names after loading them
		// from the server.
		MyInfoActivity again = open();
		assertEquals("羊", text(again, R.id.text_basic_info_lunar));
		assertEquals("摩羯座", text(again, R.id.text_basic_info_star));
	}

	@Test
	public void rowsAreEditedAndDeletedAfterASave() throws Exception {
		// One interest and one place exist on the server before the screen opens, so each list has
		// a row to edit or delete.
		TestBackend.apiAs(token, "user/interest/new", "name", "读书");
		TestBackend.apiAs(token, "user/place/new", "name", "上海");
		MyInfoActivity info = open();
		type(info, R.id.edit_contact_info_qq, "10001");
		info.findViewById(R.id.btn_edit_contact_info).performClick();
		// Waits until the latest dialog is no longer showing before reading the server.
		TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("10001", detail().getJSONObject("contact").getString("qq"));

		// Editing an existing interest saves under the same entry: the server's first interest
		// takes the new name.
		InterestDetailActivity interest = openRow(info, R.id.list_interest_info, InterestDetailActivity.class);
		((TextView) interest.findViewById(R.id.edit_interest_detail_name)).setText("跑步");
		interest.findViewById(R.id.title_right_button).performClick();
		TestBackend.back(info, interest);
		assertEquals("跑步", detail().getJSONArray("interest").getJSONObject(0).getString("name"));

		// The place section's edit button is pressed before the row's delete button is used.
		info.findViewById(R.id.btn_edit_place_info).performClick();
		ListView places = (ListView) info.findViewById(R.id.list_place_info);
		places.getAdapter().getView(0, null, places).findViewById(R.id.btn_place_info_delete).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Delete asks for confirmation; the positive button confirms it, and the server's place
		// list must then become empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> detail().optJSONArray("place").length() == 0);
	}

	@Test
	public void aSaveTheServerRefusesShowsItsMessageAndStays() throws Exception {
		// The id returned on creation is kept so that the same interest can be deleted behind the
		// open screen.
		String id = new JSONObject(TestBackend.apiAs(token, "user/interest/new", "name", "读书")).getString("id");
		MyInfoActivity info = open();
		InterestDetailActivity interest = openRow(info, R.id.list_interest_info, InterestDetailActivity.class);
		// The entry is deleted on the server after its detail screen is open, so the later save
		// refers to an entry that no longer exists.
		TestBackend.apiAs(token, "user/interest/delete", "id", id);
		((TextView) interest.findViewById(R.id.edit_interest_detail_name)).setText("跑步");
		interest.findViewById(R.id.title_right_button).performClick();
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		// The server's message is shown as a toast; the screen stays open and the entry is not
		// created again.
		assertEquals("条目不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(interest.isFinishing());
		assertEquals(0, detail().getJSONArray("interest").length());
	}
}
