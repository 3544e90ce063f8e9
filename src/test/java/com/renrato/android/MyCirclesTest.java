package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.dynamic.activity.DynamicInfoActivity;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.activity.GroupMainActivity;
import com.renrato.android.util.PreferencesUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** My circles (GroupMainActivity): the list and the circle notices that keep it current. */
@RunWith(RobolectricTestRunner.class)
public class MyCirclesTest {
	private int me;
	private String token;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		JSONObject account = TestBackend.register(TestBackend.newMobile(), "secret1");
		me = account.getInt("userId");
		token = account.getString("auth_token");
		PreferencesUtil.setAuthToken(token);
		PreferencesUtil.setMyId(me);
		PreferencesUtil.setPassword("secret1");
	}

	private static String user() throws Exception {
		return TestBackend.register(TestBackend.newMobile(), "secret2").getString("auth_token");
	}

	private static String circle(String token, String name) throws Exception {
		return new JSONObject(TestBackend.apiAs(token, "circle/create", "naturalName", name, "memberInfoTag", "Work")).getString("id");
	}

	/** My cards' footer "my activity". */
	private static ListView openMyCircles() throws Exception {
		Robolectric.buildActivity(MyNewsCardActivity.class).setup().get().findViewById(R.id.my_activity_item).performClick();
		return (ListView) TestBackend.next(GroupMainActivity.class).findViewById(R.id.circle_main_listview);
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
			if (title != null && name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String count(View row) {
		return ((TextView) row.findViewById(R.id.circle_user_count_content)).getText().toString();
	}

	@Test
	public void listsMyCirclesAndFollowsTheirNotices() throws Exception {
		String owner = user();
		String club = circle(owner, "读书会");
		TestBackend.apiAs(token, "circle/checkin", "id", club);
		circle(token, "我的圈子");
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		TestBackend.waitFor(() -> TestBackend.xmpp.isOnline(me));
		Thread.sleep(300); // the service registers its listeners right after logging in

		ListView list = openMyCircles();
		TestBackend.waitFor(() -> row(list, "读书会") != null && row(list, "我的圈子") != null);
		assertEquals("2", count(row(list, "读书会")));

		String guest = user();
		TestBackend.apiAs(guest, "circle/checkin", "id", club);
		TestBackend.waitFor(() -> "3".equals(count(row(list, "读书会"))));
		TestBackend.apiAs(guest, "circle/checkout", "id", club);
		TestBackend.waitFor(() -> "2".equals(count(row(list, "读书会"))));

		String party = circle(owner, "聚会");
		TestBackend.apiAs(owner, "circle/importmember", "circleId", party, "identityIds",
				new JSONArray(TestBackend.apiAs(token, "identity/my")).getJSONObject(0).getString("identityId"));
		TestBackend.waitFor(() -> row(list, "聚会") != null);
		assertEquals(View.VISIBLE, row(list, "聚会").findViewById(R.id.new_icon_view).getVisibility());

		TestBackend.apiAs(owner, "circle/checkout", "id", club);
		TestBackend.waitFor(() -> row(list, "读书会") == null);
		TestBackend.apiAs(owner, "circle/removemember", "id", party, "userIds", me + " 0");
		TestBackend.waitFor(() -> row(list, "聚会") == null);
		assertNotNull(row(list, "我的圈子"));
	}

	@Test
	public void aRowOpensTheCircleItsFeedItsQrCodeAndTheSharePanel() throws Exception {
		String mine = circle(token, "我的圈子");
		TestBackend.apiAs(token, "speak/new", "circleId", mine, "content", "欢迎", "identityId",
				new JSONArray(TestBackend.apiAs(token, "identity/my")).getJSONObject(0).getString("identityId"));
		ListView list = openMyCircles();
		TestBackend.waitFor(() -> row(list, "我的圈子") != null);
		assertEquals("1", ((TextView) row(list, "我的圈子").findViewById(R.id.circle_message_content)).getText().toString());

		row(list, "我的圈子").findViewById(R.id.user_name).performClick();
		assertEquals(CircleInfoActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		row(list, "我的圈子").findViewById(R.id.circle_message_layout).performClick();
		String url = shadowOf(TestBackend.next(DynamicInfoActivity.class).getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(UrlConfig.getWebPath(UrlConfig.CIRCLE_DYNAMIC_INFO_URL) + "&circleId=" + mine + "&token="));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("欢迎"));
		}
		row(list, "我的圈子").findViewById(R.id.two_dimension_code).performClick();
		TestBackend.next(QuickMarkActivity.class);
		row(list, "我的圈子").findViewById(R.id.share_icon).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
