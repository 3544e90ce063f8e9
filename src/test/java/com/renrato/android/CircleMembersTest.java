/*
 * Tests the circle member screen (ManagerCircleActivity) against TestBackend, reaching it as a
 * user does: my circles, the row named after the circle, then its member count. The row and member
 * helpers match list rows by their shown text, so they find only rows already laid out, and each
 * waitFor polls until the server's data is bound. The scan helper drives the QR scanner: it runs
 * the preview surface callbacks, reads the scanner's private camera field, and feeds one frame
 * drawn from a QR code of the given text. The tests cover adding a contact, signing them in by
 * scan, removing them, the long-press menu, a plain member's view and the logo screen's upload.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrato.android.TestBackend.Account;
import com.renrato.android.config.UrlConfig;
import com.renrato.android.group.bean.CircleUserInfoBean;
import com.renrato.android.group.activity.EditCircleUserLogo;
import com.renrato.android.group.activity.ManagerCircleActivity;
import com.renrato.android.group.activity.SelectCollectIdentity;
import com.renrato.android.group.activity.SignInfoActivity;
import com.zxing.capture.CaptureTwoDissmissActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Managing a circle's members (ManagerCircleActivity), opened from my circles' member count. */
@RunWith(RobolectricTestRunner.class)
public class CircleMembersTest {
	/**
	 * Set again in every setUp; its token is used for direct API checks of what the screens did.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.signedIn();
	}

	/** My circles, then the member count of the circle's row. */
	private static ManagerCircleActivity openMembers(String circleName) throws Exception {
		ListView circles = (ListView) TestBackend.openMyCircles().findViewById(R.id.circle_main_listview);
		// The rows appear only after the server answers, and row returns null until then, so the
		// test polls before clicking.
		TestBackend.waitFor(() -> row(circles, R.id.user_name, circleName) != null);
		row(circles, R.id.user_name, circleName).findViewById(R.id.circle_user_count_layout).performClick();
		return TestBackend.next(ManagerCircleActivity.class);
	}

	/**
	 * Searches only the list's current child views, not the adapter, so an item scrolled out of
	 * view is not found. Returns the first child whose textId view shows exactly the text, or
	 * null.
	 */
	private static View row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = (TextView) list.getChildAt(i).findViewById(textId);
			if (view != null && text.equals(view.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static View member(ListView list, String name) {
		// Member rows show the name in circle_name. The helper returns the row's item view, which
		// the long-press and status checks act on, or null while the member is absent.
		View row = row(list, R.id.circle_name, name);
		return row != null ? row.findViewById(R.id.manager_member_item_id) : null;
	}

	private String identity(String id) {
		// Wraps the checked exception so the call can sit inside waitFor lambdas; a failure ends
		// the test with its cause.
		try {
			return TestBackend.apiAs(me.token, "identity/show", "identityIds", id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Shows the camera of the scanner a preview frame holding the QR code of the text. */
	private static void scan(CaptureTwoDissmissActivity scanner, String text) throws Exception {
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		// Invokes the holder callbacks by hand, so the scanner does what it does when a real
		// surface appears before its camera is read.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// Reads the private field named camera by reflection, so renaming that field in the
		// scanner breaks this helper.
		Field field = CaptureTwoDissmissActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// The frame has YUV 4:2:0 size: width*height luminance bytes plus half as many chroma
		// bytes. For example, 640x480 gives 307200 + 153600 = 460800 bytes. Only the luminance
		// plane is filled, and the chroma stays zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// y*width+x walks the luminance plane row by row. Dark modules become 0 and light
				// ones 255, with BitMatrix.get taking the column first.
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void theCreatorAddsAContactSignsThemInAndRemovesThem() throws Exception {
		Account friend = TestBackend.user("李四");
		// The test later clicks the first contact row, expecting it to be this friend.
		TestBackend.store.follow(friend.id, friend.identityId, me.id, null); // 李四 collected my card
		String circle = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "读书会", "memberInfoTag", "Work"))
				.getString("id");
		ManagerCircleActivity manager = openMembers("读书会");
		ListView members = (ListView) manager.findViewById(R.id.list_view);
		// Waits for both laid-out rows and adapter data, so the creator's own row is bound before
		// management mode is entered.
		TestBackend.waitFor(() -> members.getChildCount() > 0 && members.getAdapter().getCount() > 0);

		manager.findViewById(R.id.title_right_button).performClick(); // 管理
		manager.findViewById(R.id.from_collect_add).performClick();
		SelectCollectIdentity select = TestBackend.next(SelectCollectIdentity.class);
		ListView contacts = (ListView) select.findViewById(R.id.list_view);
		TestBackend.waitFor(() -> contacts.getChildCount() > 0);
		contacts.getChildAt(0).findViewById(R.id.select_identity_item).performClick();
		TestBackend.back(manager, select);
		// Back on the member screen, the added friend shows only once the list has reloaded from
		// the server.
		TestBackend.waitFor(() -> member(members, "李四") != null);

		manager.findViewById(R.id.to_desimiss_sign_in).performClick();
		CaptureTwoDissmissActivity scanner = TestBackend.next(CaptureTwoDissmissActivity.class);
		// The QR text is the identity's web page URL with its id, which tells the scanner which
		// member to sign in.
		scan(scanner, UrlConfig.getWebPath(UrlConfig.IDENTITY_WEB_INFO) + "?id=" + friend.identityId);
		TestBackend.back(manager, scanner);
		TestBackend.waitFor(() -> member(members, "李四") != null && ((View) member(members, "李四")
				.findViewById(R.id.circle_sign_in_status_layout)).getVisibility() == View.VISIBLE);
		// Also checks the server: after the scan, the member's atSite is 1.
		assertEquals(1, new JSONObject(TestBackend.apiAs(me.token, "circle/searchmember", "id", circle, "member_name", "李四"))
				.getJSONArray("data").getJSONObject(0).getInt("atSite"));

		member(members, "李四").performLongClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// The test waits for the toast and for the row to vanish, then confirms the server search
		// comes back empty.
		shadowOf(options).clickOnItem(0); // remove
		TestBackend.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		TestBackend.waitFor(() -> member(members, "李四") == null);
		assertEquals(0, new JSONObject(TestBackend.apiAs(me.token, "circle/searchmember", "id", circle, "member_name", "李四"))
				.getJSONArray("data").length());
	}

	@Test
	public void aLongPressShowsTheMembersSignInAndGivesThemALogo() throws Exception {
		Account friend = TestBackend.user("李四");
		String circle = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "读书会")).getString("id");
		TestBackend.apiAs(friend.token, "circle/checkin", "id", circle);
		ManagerCircleActivity manager = openMembers("读书会");
		ListView members = (ListView) manager.findViewById(R.id.list_view);
		TestBackend.waitFor(() -> member(members, "李四") != null);
		// Clears earlier dialogs, so the null check below sees only what this long press would
		// show.
		ShadowAlertDialog.reset();
		member(members, "李四").performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // only in the managing mode
		manager.findViewById(R.id.title_right_button).performClick();
		TestBackend.waitFor(() -> true); // the rows are bound anew

		member(members, "李四").performLongClick();
		// Item 1 opens sign info. The URL must begin with SET_SIGN_URL plus the circle and
		// identity ids, and because the friend only checked in, the page shows the not-signed
		// text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // sign info
		SignInfoActivity sign = TestBackend.next(SignInfoActivity.class);
		String url = shadowOf(sign.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(UrlConfig.getWebPath(UrlConfig.SET_SIGN_URL) + "?id=" + circle + "&identityId=" + friend.identityId));
		assertTrue(TestBackend.page(url).contains("未签到"));

		member(members, "李四").performLongClick();
		// Item 2 leads to a second dialog, whose item 1 picks from the album. returnFile answers
		// the picker with a 40x40 photo, and the wait ends when the friend's identity has a
		// myLogo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // logo
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the album
		TestBackend.returnFile(TestBackend.next(PickBitmapActivity.class), TestBackend.photo(40, 40));
		TestBackend.waitFor(() -> identity(friend.identityId).contains("myLogo"));
	}

	@Test
	public void aPlainMemberOnlySeesTheMembers() throws Exception {
		// Another user owns the circle and the signed-in user only checks in. So that user's row
		// shows the plain user role and the manage button is not visible.
		Account owner = TestBackend.user("王五");
		String circle = new JSONObject(TestBackend.apiAs(owner.token, "circle/create", "naturalName", "读书会")).getString("id");
		TestBackend.apiAs(me.token, "circle/checkin", "id", circle);
		ManagerCircleActivity manager = openMembers("读书会");
		ListView members = (ListView) manager.findViewById(R.id.list_view);
		TestBackend.waitFor(() -> member(members, "王五") != null);
		assertEquals(manager.getString(R.string.manager_circle_user_str),
				((TextView) row(members, R.id.circle_name, "王五").findViewById(R.id.circle_role)).getText().toString());
		assertTrue(manager.findViewById(R.id.title_right_button).getVisibility() != View.VISIBLE);
		((EditText) manager.findViewById(R.id.common_search_text_content)).setText("王");
		manager.findViewById(R.id.common_search_buttom).performClick();
		TestBackend.waitFor(() -> members.getAdapter().getCount() == 3); // 王五 between the list's header and footer
		// Asking to remove a member as a non-owner must be refused with error code 10008.
		assertEquals(10008, new JSONObject(TestBackend.apiAs(me.token, "circle/removemember", "id", circle, "userIds",
				owner.id + " 0")).getInt("error_code"));
	}

	@Test
	public void theMemberLogoScreenUploadsThePickedPhotoAndCloses() throws Exception {
		Account friend = TestBackend.user("李四");
		CircleUserInfoBean bean = new CircleUserInfoBean();
		bean.setDisplayName("李四");
		bean.setIdentityId(friend.identityId);
		String circle = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "读书会")).getString("id");
		TestBackend.apiAs(friend.token, "circle/checkin", "id", circle);
		// Opens the logo screen through its static starter from a bare Activity, skipping the
		// member list; the bean carries only the name and the identity.
		EditCircleUserLogo.startEditLogoActivity(Robolectric.buildActivity(Activity.class).setup().get(), bean);
		EditCircleUserLogo edit = TestBackend.next(EditCircleUserLogo.class);
		assertEquals("李四", ((TextView) edit.findViewById(R.id.card_name)).getText().toString());

		edit.findViewById(R.id.card_avantar_view).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the album
		TestBackend.returnFile(TestBackend.next(PickBitmapActivity.class), TestBackend.photo(40, 40));
		TestBackend.waitFor(edit::isFinishing);
		// After the upload the screen finishes with result code 17, and the identity's stored
		// myLogo must match the bean's logo.
		assertEquals(17, shadowOf(edit).getResultCode());
		assertTrue(identity(friend.identityId).contains("\"myLogo\":\"" + bean.getMyLogo() + "\""));
	}
}
