/*
 * Robolectric tests of the contacts tab (CollectActivity) and of a card viewed from it
 * (CardViewActivity). Follows are seeded in TestBackend.store before `me` logs in online, and
 * contactsTab waits until both the collected list and the collectors list hold the expected
 * counts. Tests then act through clicks, long presses, a second account's XMPP roster and the
 * card's operations popup. They check the result in the UI, in friends/index `sub` values, in the
 * stored roster and in contact operations.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.TestBackend.Account;

import java.time.Duration;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts tab ("人脉"): whom I collected and who collected me, and a card viewed from there:
 * collect it, drop it, save it to the phone's contacts, share it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * The only account logged in; other people are created per test with TestBackend.user.
	 */
	private Account me;

	/**
	 * Runs before each test: starts the backend and creates `me`.
	 */
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
	}

	/** The relation (friends/index sub) between one of my identities and theirs, 0 for none. */
	private int sub(String myIdentity, String theirs) throws Exception {
		JSONArray rows = new JSONArray(TestBackend.apiAs(me.token, "friends/index"));
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.getString("identity_id").equals(myIdentity) && row.getString("friendIdentity_id").equals(theirs)) {
				return row.getInt("sub");
			}
		}
		return 0;
	}

	private static int collected(CollectActivity collect) {
		ListView list = collect.findViewById(R.id.list_relation);
		// Header and footer rows are subtracted so that only people are counted.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static int collectors(CollectActivity collect) {
		ExpandableListView list = collect.findViewById(R.id.home_expandableListView);
		// Counts only group 0 of the collectors list, the 朋友 group; with no adapter or no groups
		// the count is 0.
		return list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() == 0 ? 0
				: list.getExpandableListAdapter().getChildrenCount(0);
	}

	/** Tab 1 of the main screen, once both lists are loaded. */
	private static CollectActivity contactsTab(int collected, int collectors) throws Exception {
		CollectActivity collect = TestBackend.tab(CollectActivity.class);
		// Both counts must match at once, because the two lists load separately.
		TestBackend.waitFor(() -> collected(collect) == collected && collectors(collect) == collectors);
		return collect;
	}

	private static void showTab(CollectActivity collect, int index) {
		((ViewGroup) collect.findViewById(R.id.filter_button)).getChildAt(index).performClick();
	}

	/** The shown row that names the person, in the list shown. */
	private static View row(CollectActivity collect, String name) throws Exception {
		// Whichever list is visible is searched. In the collected list the name sits in user_name
		// and the clickable part is collect_item_layout; in the expandable list it sits in childto
		// and the whole row is returned. Only laid-out children are scanned, and a name not shown
		// fails the test.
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

	/** Anna and I collected each other's cards and Bo collected mine; logged in, the tab shows it. */
	private CollectActivity collectedBy(Account anna, Account bo) throws Exception {
		TestBackend.store.follow(me.id, null, anna.id, null);
		TestBackend.store.follow(anna.id, null, me.id, null);
		TestBackend.store.follow(bo.id, null, me.id, null);
		TestBackend.logInOnline(me);
		return contactsTab(1, 2);
	}

	@Test
	public void theTabListsWhomICollectedAndWhoCollectedMe() throws Exception {
		Account anna = TestBackend.user("安娜");
		Account bo = TestBackend.user("Bo");
		CollectActivity collect = collectedBy(anna, bo);
		// Rows are grouped under initial letters: 安娜 falls under "A", taken from the row's parent.
		assertEquals("A", ((TextView) ((View) row(collect, "安娜").getParent()).findViewById(R.id.contacts_zimu_id)).getText());
		showTab(collect, 1);
		ExpandableListView by = collect.findViewById(R.id.home_expandableListView);
		assertEquals("朋友(2)", ((java.util.Map<?, ?>) by.getExpandableListAdapter().getGroup(0)).get("g"));

		// Opening a collector starts CardViewActivity for a result, with Bo's identity id and the
		// qq_listview_request flag; that screen sets result code 2012.
		row(collect, "Bo").performClick();
		Intent intent = shadowOf(collect).getNextStartedActivityForResult().intent;
		assertEquals(bo.identityId, intent.getStringExtra("qr_code_result"));
		assertTrue(intent.getBooleanExtra("qq_listview_request", false));
		CardViewActivity card = Robolectric.buildActivity(CardViewActivity.class, intent).setup().get();
		assertEquals(2012, shadowOf(card).getResultCode());
	}

	@Test
	public void aLongPressCollectsBackOrRemovesOverXmpp() throws Exception {
		Account anna = TestBackend.user("安娜");
		Account bo = TestBackend.user("Bo");
		CollectActivity collect = collectedBy(anna, bo);

		showTab(collect, 1);
		row(collect, "Bo").performLongClick();
		// Item 1 of Bo's long-press dialog collects him back, so the collected list grows to 2 and
		// the relation becomes mutual (sub 3).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestBackend.waitFor(() -> collected(collect) == 2);
		assertEquals(3, sub(me.identityId, bo.identityId));

		showTab(collect, 0);
		row(collect, "安娜").performLongClick();
		// Item 0 on 安娜 removes her: the collected list shrinks to 1, the relation drops to sub 2
		// because she still collects me, and the collectors list keeps both.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestBackend.waitFor(() -> collected(collect) == 1);
		assertEquals(2, sub(me.identityId, anna.identityId));
		assertEquals(2, collectors(collect));
	}

	@Test
	public void holdingACollectedCardOffersItsRemovalAndDoesNotOpenIt() throws Exception {
		Account anna = TestBackend.user("安娜");
		TestBackend.store.follow(me.id, null, anna.id, null);
		TestBackend.logInOnline(me);
		CollectActivity collect = contactsTab(1, 0);
		// Drains the activities already started, so the later null check sees only starts caused
		// by the hold.
		while (shadowOf(collect).getNextStartedActivity() != null) {
		}

		View row = row(collect, "安娜");
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Holding the touch for 1000 ms of main-looper time between down and up makes it a long
		// press rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(collect).getNextStartedActivity());
	}

	@Test
	public void aNewCollectorIsBadgedUntilHisCardIsSeen() throws Exception {
		Account carl = TestBackend.user("Carl");
		TestBackend.logInOnline(me);
		CollectActivity collect = contactsTab(0, 0);
		XMPPConnection other = TestBackend.chatAs(carl);
		try {
			// Carl adds me to his XMPP roster with a greeting, which should reach my tab as a new
			// collector.
			other.getRoster().createEntry(me.id + "@chat.app.example", "你好", null, null, null, null);
			TestBackend.waitFor(() -> collectors(collect) == 1);
		} finally {
			other.disconnect();
		}
		// A new collector shows a badge with the count on the tab switch.
		assertEquals(View.VISIBLE, collect.findViewById(R.id.collected_by_noti_view).getVisibility());
		assertEquals("1", ((TextView) collect.findViewById(R.id.collected_by_count_view)).getText().toString());

		showTab(collect, 1);
		// Switching to the collectors list clears the badge, but the row's new icon stays until
		// the card has been seen.
		assertEquals(View.GONE, collect.findViewById(R.id.collected_by_noti_view).getVisibility());
		View row = row(collect, "Carl");
		assertEquals(View.VISIBLE, row.findViewById(R.id.new_icon_view).getVisibility());
		row.performClick();
		Intent intent = shadowOf(collect).getNextStartedActivityForResult().intent;
		CardViewActivity card = Robolectric.buildActivity(CardViewActivity.class, intent).setup().get();
		// Returning the card's result code to the tab is what clears the row's new icon.
		shadowOf(collect).receiveResult(intent, shadowOf(card).getResultCode(), null);
		assertEquals(View.GONE, row(collect, "Carl").findViewById(R.id.new_icon_view).getVisibility());
	}

	@Test
	public void aCollectorsCardIsViewedCollectedBackSavedToThePhoneAndShared() throws Exception {
		Account bo = TestBackend.user("Bo");
		TestBackend.store.follow(bo.id, null, me.id, null);
		TestBackend.logInOnline(me);
		CollectActivity collect = contactsTab(0, 1);
		showTab(collect, 1);
		row(collect, "Bo").performClick();
		CardViewActivity card = TestBackend.next(CardViewActivity.class);

		String url = shadowOf(card.getWebView()).getLastLoadedUrl();
		// The card page is loaded from the card host with Bo's identity id and a token.
		assertTrue(url, url.startsWith("http://e.app.example/custom/card/identity?id=" + bo.identityId + "&token="));
		assertTrue(TestBackend.page(url).contains("Bo"));
		View popup = TestBackend.cardOperations(card);
		// Bo is not collected yet, so the remove entry is hidden. Collecting him sends a request,
		// the stored roster becomes "both", and the relation becomes sub 3.
		assertEquals(View.GONE, popup.findViewById(R.id.noly_collect).getVisibility());
		popup.findViewById(R.id.add_friends_and_collect).performClick();
		TestBackend.waitFor(() -> "收藏请求已发送".equals(ShadowToast.getTextOfLatestToast())
				&& "both".equals(TestBackend.store.roster(me.id).get(bo.id)));
		assertEquals(3, sub(me.identityId, bo.identityId));

		TestBackend.cardOperations(card).findViewById(R.id.add_contact).performClick();
		// Saving to the phone first asks with import_prompt; confirming writes three contact
		// operations, with the name in the second and a phone row in the third.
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
		// With a contact of that name reported, a second save is refused with a toast.
		TestBackend.cardOperations(card).findViewById(R.id.add_contact).performClick();
		TestBackend.waitFor(() -> "通讯录中已有这张名片".equals(ShadowToast.getTextOfLatestToast()));

		TestBackend.cardOperations(card).findViewById(R.id.share_identity).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// Sharing offers a list whose first item is SinaWeibo.
		assertEquals("SinaWeibo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
	}

	@Test
	public void myOwnCardHasNoOperationsAndACollectedCardOffersDelete() throws Exception {
		Account anna = TestBackend.user("安娜");
		TestBackend.store.follow(me.id, null, anna.id, null);
		TestBackend.logInOnline(me);
		CollectActivity collect = contactsTab(1, 0);
		// My own card shows no right title button, so it has no operations.
		CardViewActivity.startCardViewActivity(collect, me.identityId, false, null, null, null);
		CardViewActivity mine = TestBackend.next(CardViewActivity.class);
		assertFalse(mine.findViewById(R.id.title_right_button).isShown());

		row(collect, "安娜").performClick();
		CardViewActivity card = TestBackend.next(CardViewActivity.class);
		View popup = TestBackend.cardOperations(card);
		assertEquals(View.GONE, popup.findViewById(R.id.add_friends_and_collect).getVisibility());
		assertEquals("删除", ((TextView) popup.findViewById(R.id.noly_collect)).getText().toString());
		popup.findViewById(R.id.noly_collect).performClick();
		// Deleting empties my stored roster and the collected list, and the collect entry
		// reappears.
		TestBackend.waitFor(() -> TestBackend.store.roster(me.id).isEmpty());
		TestBackend.waitFor(() -> collected(collect) == 0);
		assertEquals(View.VISIBLE, TestBackend.cardOperations(card).findViewById(R.id.add_friends_and_collect).getVisibility());
	}

	@Test
	public void theCollectingCardIsPickedOrTheOneIShowInTheCircle() throws Exception {
		// A second identity, 同事, is made, and the circle is created by Bo and checked into by me
		// with that identity.
		TestBackend.apiAs(me.token, "identity/new", "identityBase.identityTitle", "同事", "nameField", "realname");
		Account anna = TestBackend.user("安娜");
		Account bo = TestBackend.user("Bo");
		JSONObject circle = new JSONObject(TestBackend.apiAs(bo.token, "circle/create", "naturalName", "读书会"));
		TestBackend.apiAs(me.token, "circle/checkin", "id", circle.getString("id"), "identity_id", me.identity(1));
		TestBackend.logInOnline(me);
		CollectActivity collect = contactsTab(0, 0);

		CardViewActivity.startCardViewActivity(collect, anna.identityId, false, null, null, null);
		CardViewActivity card = TestBackend.next(CardViewActivity.class);
		TestBackend.cardOperations(card).findViewById(R.id.add_friends_and_collect).performClick();
		// Without a circle the app asks which card to collect with; choosing 同事 records sub 1 from
		// identity(1).
		TestBackend.chooseCard(card, 2, 1); // 同事
		TestBackend.waitFor(() -> TestBackend.store.roster(me.id).containsKey(anna.id));
		assertEquals(1, sub(me.identity(1), anna.identityId));

		CardViewActivity.startCardViewActivity(collect, bo.identityId, false, null, "读书会", circle.getString("id"));
		card = TestBackend.next(CardViewActivity.class);
		TestBackend.cardOperations(card).findViewById(R.id.add_friends_and_collect).performClick();
		TestBackend.waitFor(() -> TestBackend.store.roster(me.id).containsKey(bo.id));
		assertEquals(1, sub(me.identity(1), bo.identityId));
	}
}
