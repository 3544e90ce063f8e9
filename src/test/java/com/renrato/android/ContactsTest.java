package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.main.LoginActivity;
import com.renrato.android.main.MainActivity;
import com.renrato.android.main.SplashActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts tab ("人脉"): whom I collected and who collected me, and a card viewed from there:
 * collect it, drop it, save it to the phone's contacts, share it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private String mobile;
	private int me;
	private String token;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		mobile = TestBackend.newMobile();
		JSONObject account = TestBackend.register(mobile, "secret1");
		me = account.getInt("userId");
		token = account.getString("auth_token");
	}

	/** Another user with a name: {userId, identityId, token}. */
	private static String[] user(String name) throws Exception {
		JSONObject account = TestBackend.register(TestBackend.newMobile(), "secret1");
		String token = account.getString("auth_token");
		TestBackend.apiAs(token, "user/baseinfo/update", "realname", name);
		String identityId = new JSONArray(TestBackend.apiAs(token, "identity/my")).getJSONObject(0).getString("identityId");
		return new String[] { account.getString("userId"), identityId, token };
	}

	private static int id(String[] user) {
		return Integer.parseInt(user[0]);
	}

	/** Logs me in on the login screen and starts the notification service, as the app does. */
	private void login() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		LoginActivity login = TestBackend.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.account_edit)).setText(mobile);
		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		TestBackend.next(MainActivity.class);
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		TestBackend.waitFor(() -> TestBackend.xmpp.isOnline(me));
		Thread.sleep(300); // the service registers its listeners right after logging in
	}

	/** The relation (friends/index sub) between one of my identities and theirs, 0 for none. */
	private int sub(String myIdentity, String theirs) throws Exception {
		JSONArray rows = new JSONArray(TestBackend.apiAs(token, "friends/index"));
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.getString("identity_id").equals(myIdentity) && row.getString("friendIdentity_id").equals(theirs)) {
				return row.getInt("sub");
			}
		}
		return 0;
	}

	private String myIdentity(int index) throws Exception {
		return new JSONArray(TestBackend.apiAs(token, "identity/my")).getJSONObject(index).getString("identityId");
	}

	private static int collected(CollectActivity collect) {
		ListView list = collect.findViewById(R.id.list_relation);
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static int collectors(CollectActivity collect) {
		ExpandableListView list = collect.findViewById(R.id.home_expandableListView);
		return list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() == 0 ? 0
				: list.getExpandableListAdapter().getChildrenCount(0);
	}

	/** Tab 1 of the main screen, once both lists are loaded. */
	private static CollectActivity contactsTab(int collected, int collectors) throws Exception {
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
		TestBackend.waitFor(() -> collected(collect) == collected && collectors(collect) == collectors);
		return collect;
	}

	private static void showTab(CollectActivity collect, int index) {
		((ViewGroup) collect.findViewById(R.id.filter_button)).getChildAt(index).performClick();
	}

	/** The shown row that names the person, in the list shown. */
	private static View row(CollectActivity collect, String name) throws Exception {
		ViewGroup list = collect.findViewById(R.id.list_relation);
		int nameId = R.id.user_name;
		if (list.getVisibility() != View.VISIBLE) {
			list = collect.findViewById(R.id.home_expandableListView);
			nameId = R.id.childto;
		}
		TestBackend.waitFor(() -> true);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(nameId);
			if (text != null && name.equals(text.getText().toString())) {
				return nameId == R.id.user_name ? list.getChildAt(i).findViewById(R.id.collect_item_layout) : list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not shown");
	}

	/** Opens the card's "操作" popup once the card's identity has been fetched. */
	private static View operations(CardViewActivity card) throws Exception {
		TestBackend.waitFor(() -> ((TextView) card.findViewById(R.id.title)).getText().length() > 0);
		card.findViewById(R.id.title_right_button).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void theTabListsWhomICollectedAndWhoCollectedMe() throws Exception {
		String[] anna = user("安娜");
		String[] bo = user("Bo");
		TestBackend.store.follow(me, null, id(anna), null);
		TestBackend.store.follow(id(anna), null, me, null);
		TestBackend.store.follow(id(bo), null, me, null);
		login();

		CollectActivity collect = contactsTab(1, 2);
		assertEquals("A", ((TextView) ((View) row(collect, "安娜").getParent()).findViewById(R.id.contacts_zimu_id)).getText());
		showTab(collect, 1);
		ExpandableListView by = collect.findViewById(R.id.home_expandableListView);
		assertEquals("朋友(2)", ((java.util.Map<?, ?>) by.getExpandableListAdapter().getGroup(0)).get("g"));

		row(collect, "Bo").performClick();
		Intent intent = shadowOf(collect).getNextStartedActivityForResult().intent;
		assertEquals(bo[1], intent.getStringExtra("qr_code_result"));
		assertTrue(intent.getBooleanExtra("qq_listview_request", false));
		CardViewActivity card = Robolectric.buildActivity(CardViewActivity.class, intent).setup().get();
		assertEquals(2012, shadowOf(card).getResultCode());
	}

	@Test
	public void aLongPressCollectsBackOrRemovesOverXmpp() throws Exception {
		String[] anna = user("安娜");
		String[] bo = user("Bo");
		TestBackend.store.follow(me, null, id(anna), null);
		TestBackend.store.follow(id(anna), null, me, null);
		TestBackend.store.follow(id(bo), null, me, null);
		login();
		CollectActivity collect = contactsTab(1, 2);

		showTab(collect, 1);
		row(collect, "Bo").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestBackend.waitFor(() -> collected(collect) == 2);
		assertEquals(3, sub(myIdentity(0), bo[1]));

		showTab(collect, 0);
		row(collect, "安娜").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestBackend.waitFor(() -> collected(collect) == 1);
		assertEquals(2, sub(myIdentity(0), anna[1]));
		assertEquals(2, collectors(collect));
	}

	@Test
	public void aNewCollectorIsBadgedUntilHisCardIsSeen() throws Exception {
		String[] carl = user("Carl");
		login();
		CollectActivity collect = contactsTab(0, 0);
		ConnectionConfiguration config = new ConnectionConfiguration("chat.app.example", 5222, "chat.app.example");
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		try {
			other.login(carl[0], "secret1", "test");
			other.getRoster().createEntry(me + "@chat.app.example", "你好", null, null, null, null);
			TestBackend.waitFor(() -> collectors(collect) == 1);
		} finally {
			other.disconnect();
		}
		assertEquals(View.VISIBLE, collect.findViewById(R.id.collected_by_noti_view).getVisibility());
		assertEquals("1", ((TextView) collect.findViewById(R.id.collected_by_count_view)).getText().toString());

		showTab(collect, 1);
		assertEquals(View.GONE, collect.findViewById(R.id.collected_by_noti_view).getVisibility());
		View row = row(collect, "Carl");
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_icon_view).getVisibility());
		row.performClick();
		Intent intent = shadowOf(collect).getNextStartedActivityForResult().intent;
		CardViewActivity card = Robolectric.buildActivity(CardViewActivity.class, intent).setup().get();
		shadowOf(collect).receiveResult(intent, shadowOf(card).getResultCode(), null);
		assertEquals(View.GONE, row(collect, "Carl").findViewById(R.id.new_icon_view).getVisibility());
	}

	@Test
	public void aCollectorsCardIsViewedCollectedBackSavedToThePhoneAndShared() throws Exception {
		String[] bo = user("Bo");
		TestBackend.store.follow(id(bo), null, me, null);
		login();
		CollectActivity collect = contactsTab(0, 1);
		showTab(collect, 1);
		row(collect, "Bo").performClick();
		CardViewActivity card = TestBackend.next(CardViewActivity.class);

		String url = shadowOf(card.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://e.app.example/custom/card/identity?id=" + bo[1] + "&token="));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Bo"));
		}
		View popup = operations(card);
		assertEquals(View.GONE, popup.findViewById(R.id.noly_collect).getVisibility());
		popup.findViewById(R.id.add_friends_and_collect).performClick();
		TestBackend.waitFor(() -> "收藏请求已发送".equals(ShadowToast.getTextOfLatestToast())
				&& "both".equals(TestBackend.store.roster(me).get(id(bo))));
		assertEquals(3, sub(myIdentity(0), bo[1]));

		operations(card).findViewById(R.id.add_contact).performClick();
		String prompt = card.getString(R.string.import_prompt);
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& prompt.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> "已保存到通讯录".equals(ShadowToast.getTextOfLatestToast()));
		List<ContentProviderOperation> ops = shadowOf(card.getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY);
		assertEquals(3, ops.size());
		assertTrue(ops.get(1).toString(), ops.get(1).toString().contains("data1=Bo"));
		assertTrue(ops.get(2).toString(), ops.get(2).toString().contains("phone_v2"));

		// Robolectric has no contacts provider: the phone answers that it has a contact of that name.
		shadowOf(card.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, new BaseCursor() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public void close() {
			}
		});
		operations(card).findViewById(R.id.add_contact).performClick();
		TestBackend.waitFor(() -> "通讯录中已有这张名片".equals(ShadowToast.getTextOfLatestToast()));

		operations(card).findViewById(R.id.share_identity).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		assertEquals("SinaWeibo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
	}

	@Test
	public void myOwnCardHasNoOperationsAndACollectedCardOffersDelete() throws Exception {
		String[] anna = user("安娜");
		TestBackend.store.follow(me, null, id(anna), null);
		login();
		CollectActivity collect = contactsTab(1, 0);
		CardViewActivity.startCardViewActivity(collect, myIdentity(0), false, null, null, null);
		CardViewActivity mine = TestBackend.next(CardViewActivity.class);
		assertFalse(mine.findViewById(R.id.title_right_button).isShown());

		row(collect, "安娜").performClick();
		CardViewActivity card = TestBackend.next(CardViewActivity.class);
		View popup = operations(card);
		assertEquals(View.GONE, popup.findViewById(R.id.add_friends_and_collect).getVisibility());
		assertEquals("删除", ((TextView) popup.findViewById(R.id.noly_collect)).getText().toString());
		popup.findViewById(R.id.noly_collect).performClick();
		TestBackend.waitFor(() -> TestBackend.store.roster(me).isEmpty());
		TestBackend.waitFor(() -> collected(collect) == 0);
		assertEquals(View.VISIBLE, operations(card).findViewById(R.id.add_friends_and_collect).getVisibility());
	}

	@Test
	public void theCollectingCardIsPickedOrTheOneIShowInTheCircle() throws Exception {
		TestBackend.apiAs(token, "identity/new", "identityBase.identityTitle", "同事", "nameField", "realname");
		String[] anna = user("安娜");
		String[] bo = user("Bo");
		JSONObject circle = new JSONObject(TestBackend.apiAs(bo[2], "circle/create", "naturalName", "读书会"));
		TestBackend.apiAs(token, "circle/checkin", "id", circle.getString("id"), "identity_id", myIdentity(1));
		login();
		CollectActivity collect = contactsTab(0, 0);

		CardViewActivity.startCardViewActivity(collect, anna[1], false, null, null, null);
		CardViewActivity card = TestBackend.next(CardViewActivity.class);
		operations(card).findViewById(R.id.add_friends_and_collect).performClick();
		SelectIdentityActivity select = TestBackend.next(SelectIdentityActivity.class);
		ListView cards = select.findViewById(R.id.list_view);
		TestBackend.waitFor(() -> cards.getChildCount() == 2);
		cards.getChildAt(1).findViewById(R.id.select_identity_item).performClick(); // 同事
		shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, shadowOf(select).getResultCode(),
				shadowOf(select).getResultIntent());
		TestBackend.waitFor(() -> TestBackend.store.roster(me).containsKey(id(anna)));
		assertEquals(1, sub(myIdentity(1), anna[1]));

		CardViewActivity.startCardViewActivity(collect, bo[1], false, null, "读书会", circle.getString("id"));
		card = TestBackend.next(CardViewActivity.class);
		operations(card).findViewById(R.id.add_friends_and_collect).performClick();
		TestBackend.waitFor(() -> TestBackend.store.roster(me).containsKey(id(bo)));
		assertEquals(1, sub(myIdentity(1), bo[1]));
	}
}
