/*
 * Tests sharing from the square: a feed item to the platforms' panel, and through the panel's
 * in-app entry as a new speak by the user; and a card, from its card screen, into one of the
 * user's circles. setUp creates the user and a friend whom the user follows, so the friend's
 * speaks reach the user's square. Each test posts its speaks through SquareTest.speak before
 * logging in, then uses SquareTest's row helpers. panel waits for the share dialog to show, and
 * shareInApp picks the in-app entry, a target and a note. Each result is read both from the
 * refreshed feed rows and from the server.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.download.FileCache;
import com.renrato.android.group.activity.SelectIndetityOrCircle;
import com.renrato.android.util.PreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing a feed item or a card: the platforms' panel and the in-app share as a new speak. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The user who shares; created with password secret1.
	 */
	private Account me;
	private Account friend;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
		friend = TestBackend.user("李四");
		// me follows friend, so the friend's speaks appear in me's square.
		TestBackend.store.follow(me.id, null, friend.id, null);
	}

	/** The share panel, once it is on screen. */
	private static AlertDialog panel(AlertDialog before) throws Exception {
		// Waits for a showing dialog with a list that is not the one passed in; passing the
		// earlier panel keeps a second share from taking the first, still latest, dialog, while
		// null accepts any dialog.
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the panel's in-app entry, then the first of my identities (0) or circles (1), and writes the note. */
	private static void shareInApp(AlertDialog panel, int tab, String note) throws Exception {
		// Index 4 is the in-app entry, fifth after the four platforms asserted in the first test.
		shadowOf(panel).clickOnItem(4);
		SelectIndetityOrCircle select = TestBackend.next(SelectIndetityOrCircle.class);
		// Tab 0 selects the identity list and tab 1 the circle list; the wait below watches the
		// identity list in both cases.
		ListView choices = select.findViewById(tab == 0 ? R.id.list_view : R.id.list_group_view);
		TestBackend.waitFor(() -> select.findViewById(R.id.list_view).getVisibility() == View.VISIBLE
				&& ((ListView) select.findViewById(R.id.list_view)).getAdapter() != null);
		// For circles, the second filter button switches the page to the circle tab.
		if (tab == 1) {
			((ViewGroup) select.findViewById(R.id.filter_button)).getChildAt(1).performClick();
		}
		// Row 0 is drawn anew and clicked, which picks the first identity or circle.
		choices.getAdapter().getView(0, null, choices).performClick();
		// The pick opens the note dialog, and its confirm button posts the share.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.say_something_edittext)).setText(note);
		dialog.findViewById(R.id.dialog_share_confirm).performClick();
	}

	@Test
	public void aFeedItemIsSharedToAPlatformAndForwardedInTheApp() throws Exception {
		String original = SquareTest.speak(friend, "content", "朋友的动态");
		TestBackend.logIn(me);
		ListView list = SquareTest.openSquare(1);

		SquareTest.row(list, 0).findViewById(R.id.message_item_dynamic_share).performClick();
		AlertDialog panel = panel(null);
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(panel).getItems()) {
			items.add(item.toString());
		}
		// Four platforms and then the in-app entry, in this order; shareInApp depends on the
		// in-app entry being at index 4.
		assertEquals(Arrays.asList("SinaWeibo", "WechatMoments", "ShortMessage", "Email", "名片"), items);
		// The image cached for this URL path must already be non-empty before any platform is
		// picked.
		assertTrue(new File(FileCache.getInstance().getLocalFile(UrlConfig.getUrlPath("图片"), FileCache.FileEnum.IMAGE))
				.length() > 0);
		// Item 2 is ShortMessage, and the panel reports the share with a toast naming it.
		shadowOf(panel).clickOnItem(2);
		assertEquals("已分享到 ShortMessage", ShadowToast.getTextOfLatestToast());

		SquareTest.row(list, 0).findViewById(R.id.message_item_dynamic_share).performClick();
		// panel(panel) waits for a new dialog, since the first panel may still be the latest one.
		shareInApp(panel(panel), 0, "转给大家");
		// Two feed rows give a count of 4 (rows plus two); the new forward sits on top of the
		// friend's speak.
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 4);
		View row = SquareTest.row(list, 0);
		// The forward names the friend as the original author, shows the note as its share content
		// and the original text as its body.
		assertEquals("分享了李四的动态", SquareTest.text(row, R.id.message_item_dynamic_share_name));
		assertEquals("转给大家", SquareTest.text(row, R.id.message_item_dynamic_share_content));
		assertEquals("朋友的动态", SquareTest.text(row, R.id.message_item_dynamic_content));
		// The first entry of speak/list is the new forward, whose forwardId must be the original
		// speak's id.
		JSONObject forward = new JSONObject(TestBackend.apiAs(PreferencesUtil.getAuthToken(), "speak/list"))
				.getJSONArray("data").getJSONObject(0).getJSONObject("speak");
		assertEquals(original, forward.getString("forwardId"));
	}

	@Test
	public void aForwardIsSharedAsItsOriginal() throws Exception {
		Account author = TestBackend.user("王五");
		String original = SquareTest.speak(author, "content", "原来的动态");
		// The friend forwards the author's speak, so the row on screen is itself a forward.
		SquareTest.speak(friend, "content", "转发一下", "forwardId", original);
		TestBackend.logIn(me);
		ListView list = SquareTest.openSquare(1);

		SquareTest.row(list, 0).findViewById(R.id.message_item_dynamic_share).performClick();
		// Sharing that forward, even with an empty note, names 王五 and points forwardId at the
		// author's original, not at the friend's forward.
		shareInApp(panel(null), 0, "");
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("分享了王五的动态", SquareTest.text(SquareTest.row(list, 0), R.id.message_item_dynamic_share_name));
		JSONObject mine = new JSONObject(TestBackend.apiAs(PreferencesUtil.getAuthToken(), "speak/list"))
				.getJSONArray("data").getJSONObject(0).getJSONObject("speak");
		assertEquals(original, mine.getString("forwardId"));
	}

	@Test
	public void aCardIsSharedIntoOneOfMyCircles() throws Exception {
		SquareTest.speak(friend, "content", "朋友的动态");
		String circleId = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "读书会")).getString("id");
		TestBackend.logIn(me);
		ListView list = SquareTest.openSquare(1);

		SquareTest.row(list, 0).findViewById(R.id.message_item_dynamic_head_layout).performClick();
		CardViewActivity card = TestBackend.next(CardViewActivity.class);
		// The share action sits in the card's operations view, which TestBackend.cardOperations
		// provides.
		TestBackend.cardOperations(card).findViewById(R.id.share_identity).performClick();
		AlertDialog panel = panel(null);
		// The picture shared with the card, fetched before the panel opened: the card's QR code.
		File[] cached = new File(FileCache.getInstance().getCacheDirPath(FileCache.FileEnum.IMAGE)).listFiles();
		assertEquals(300, ImageIO.read(cached[0]).getWidth());
		// Tab 1 shares into the first of my circles, the one created above.
		shareInApp(panel, 1, "认识一下");
		// The shared card still shows in the square, again as 2 rows plus two.
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 4);
		View row = SquareTest.row(list, 0);
		assertEquals("分享了李四的名片", SquareTest.text(row, R.id.message_item_dynamic_share_name));
		assertEquals("认识一下", SquareTest.text(row, R.id.message_item_dynamic_share_content));
		// Asked with circleId, the newest speak in that circle carries the card as annotations
		// JSON holding the friend's identity id.
		JSONObject shared = new JSONObject(TestBackend.apiAs(me.token, "speak/list", "circleId", circleId))
				.getJSONArray("data").getJSONObject(0).getJSONObject("speak");
		assertEquals("{\"person\":{\"id\":\"" + friend.identityId + "\"}}", shared.getString("annotations"));
	}
}
