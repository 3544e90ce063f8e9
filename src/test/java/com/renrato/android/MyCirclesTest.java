/*
 * Covers the list of circles opened from my cards. Circles are made, joined and left through
 * direct api calls as this account or as other accounts, and the shown list is then read row by
 * row by circle name. The first test starts the notification service and expects the open list to
 * update member counts and to add and drop rows as others join, leave, import or remove. The other
 * tests check what each part of a row opens, and that the create screen rejects an empty name,
 * uploads a logo and adds a circle the user manages.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.activity.DynamicInfoActivity;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.activity.CreateGroupActivity;
import com.renrato.android.group.activity.GroupMainActivity;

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

/** My circles (GroupMainActivity): the list and the circle notices that keep it current. */
@RunWith(RobolectricTestRunner.class)
public class MyCirclesTest {
	private Account me;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.signedIn();
	}

	/**
	 * Creates a circle called name as the token's user, with memberInfoTag Work, and returns the
	 * new circle's id.
	 */
	private static String circle(String token, String name) throws Exception {
		return new JSONObject(TestBackend.apiAs(token, "circle/create", "naturalName", name, "memberInfoTag", "Work")).getString("id");
	}

	/** The list of my circles, opened from my cards. */
	private static ListView openMyCircles() throws Exception {
		return (ListView) TestBackend.openMyCircles().findViewById(R.id.circle_main_listview);
	}

	private static View row(ListView list, String name) {
		// Only rows laid out as children of the ListView are searched, so a row outside the
		// visible area counts as absent.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
			// Children without a user_name view are skipped.
			if (title != null && name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String count(View row) {
		// The count is compared as text, such as "2".
		return ((TextView) row.findViewById(R.id.circle_user_count_content)).getText().toString();
	}

	@Test
	public void listsMyCirclesAndFollowsTheirNotices() throws Exception {
		String owner = TestBackend.account("secret2").token;
		String club = circle(owner, "读书会");
		// This account joins the other account's circle, so 读书会 starts with 2 members, its owner
		// and this account.
		TestBackend.apiAs(me.token, "circle/checkin", "id", club);
		circle(me.token, "我的圈子");
		// The notification service is started before the list opens, and the changes below are
		// expected to show in the open list.
		TestBackend.startNotificationService();

		ListView list = openMyCircles();
		TestBackend.waitFor(() -> row(list, "读书会") != null && row(list, "我的圈子") != null);
		assertEquals("2", count(row(list, "读书会")));

		String guest = TestBackend.account("secret2").token;
		// guest joining and then leaving moves the count of 读书会 from 2 to 3 and back to 2.
		TestBackend.apiAs(guest, "circle/checkin", "id", club);
		TestBackend.waitFor(() -> "3".equals(count(row(list, "读书会"))));
		TestBackend.apiAs(guest, "circle/checkout", "id", club);
		TestBackend.waitFor(() -> "2".equals(count(row(list, "读书会"))));

		String party = circle(owner, "聚会");
		// Importing this account into 聚会 adds its row, with new_icon_view visible.
		TestBackend.apiAs(owner, "circle/importmember", "circleId", party, "identityIds", me.identityId);
		TestBackend.waitFor(() -> row(list, "聚会") != null);
		assertEquals(View.VISIBLE, row(list, "聚会").findViewById(R.id.new_icon_view).getVisibility());

		// After the owner leaves 读书会, its row must disappear from my list.
		TestBackend.apiAs(owner, "circle/checkout", "id", club);
		TestBackend.waitFor(() -> row(list, "读书会") == null);
		// Removing this account from 聚会 drops that row, while my own circle stays listed.
		TestBackend.apiAs(owner, "circle/removemember", "id", party, "userIds", me.id + " 0");
		TestBackend.waitFor(() -> row(list, "聚会") == null);
		assertNotNull(row(list, "我的圈子"));
	}

	@Test
	public void aRowOpensTheCircleItsFeedItsQrCodeAndTheSharePanel() throws Exception {
		String mine = circle(me.token, "我的圈子");
		TestBackend.apiAs(me.token, "speak/new", "circleId", mine, "content", "欢迎", "identityId", me.identityId);
		ListView list = openMyCircles();
		TestBackend.waitFor(() -> row(list, "我的圈子") != null);
		// The single post made by speak/new shows as 1 in the row's message count.
		assertEquals("1", ((TextView) row(list, "我的圈子").findViewById(R.id.circle_message_content)).getText().toString());

		row(list, "我的圈子").findViewById(R.id.user_name).performClick();
		assertEquals(CircleInfoActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		row(list, "我的圈子").findViewById(R.id.circle_message_layout).performClick();
		String url = shadowOf(TestBackend.next(DynamicInfoActivity.class).getWebView()).getLastLoadedUrl();
		// The feed URL must be the circle feed web path followed by &circleId and &token, in that
		// order.
		assertTrue(url, url.startsWith(UrlConfig.getWebPath(UrlConfig.CIRCLE_DYNAMIC_INFO_URL) + "&circleId=" + mine + "&token="));
		assertTrue(TestBackend.page(url).contains("欢迎"));
		row(list, "我的圈子").findViewById(R.id.two_dimension_code).performClick();
		TestBackend.next(QuickMarkActivity.class);
		row(list, "我的圈子").findViewById(R.id.share_icon).performClick();
		// The share panel is an alert dialog, so the test waits for it to be showing.
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theCreateButtonMakesACircleIManage() throws Exception {
		GroupMainActivity groups = TestBackend.openMyCircles();
		groups.findViewById(R.id.title_right_button).performClick(); // 创建
		CreateGroupActivity create = TestBackend.next(CreateGroupActivity.class);
		create.findViewById(R.id.title_right_button).performClick();
		// Saving with no name shows the toast 活动名称不能为空.
		assertEquals("活动名称不能为空", ShadowToast.getTextOfLatestToast());

		create.findViewById(R.id.image_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestBackend.returnFile(TestBackend.next(PickBitmapActivity.class), TestBackend.photo(64, 64));
		// The logo upload shows a progress dialog, and the form is filled only after that dialog
		// has closed.
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
		// Wheel item 1 on the type picker is stored on the server as memberInfoTag Interest.
		create.findViewById(R.id.circle_item_type_layout).performClick();
		((WheelView) create.findViewById(R.id.single_wheel_select)).setCurrentItem(1);
		((EditText) create.findViewById(R.id.group_name)).setText("新圈子");
		create.findViewById(R.id.title_right_button).performClick();
		TestBackend.back(groups, create);
		ListView list = (ListView) groups.findViewById(R.id.circle_main_listview);
		TestBackend.waitFor(() -> row(list, "新圈子") != null);

		// The first circle in the data array of circle/participated is read as the new one.
		JSONObject circle = new JSONObject(TestBackend.apiAs(me.token, "circle/participated")).getJSONArray("data").getJSONObject(0);
		assertEquals("新圈子", circle.getString("natural_name"));
		assertEquals("Interest", circle.getString("memberInfoTag"));
		// The logo must be an http URL, which shows the picked photo was uploaded.
		assertTrue(circle.getString("logo").startsWith("http://"));
		assertEquals("管理员", circle.getString("role"));
	}
}
