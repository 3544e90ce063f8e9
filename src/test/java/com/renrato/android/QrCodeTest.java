/*
 * Robolectric tests of the QR scanner and the card screens, run against TestBackend with the
 * account made in setUp, which each test logs in. The PhotoCamera shadow is registered for the
 * whole class by @Config and replaces taking a picture, so the camera hands back the JPEG the test
 * placed in its static photo field. The photo helper draws such a card, with or without a QR code.
 * Scanning is driven by show(), which renders a QR code into a preview frame and feeds it to the
 * scanner's camera. Shown and saved QR images are checked by decoding them back with the scanner's
 * own decodeBitmap.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.renrato.android.TestBackend.Account;
import com.renrato.android.card.CreateCardActivity;
import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.card.QuickMarkActivity;
import com.renrato.android.card.view.DeleteEditTextView;
import com.renrato.android.dynamic.activity.DynamicMainActivity;
import com.renrato.android.group.activity.CircleInfoActivity;
import com.renrato.android.group.activity.GroupMainActivity;
import com.renrato.android.group.activity.QrcodeSignActivity;
import com.zxing.capture.CaptureTwoDissmissActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * QR codes and paper cards: scanning a card, circle or sign-in code, photographing a paper card
 * and saving it as a contact, and showing and saving the QR code of my card or of a circle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrCodeTest.PhotoCamera.class)
public class QrCodeTest {
	/**
	 * A vCard 3.0 with CRLF line ends, placed in the photographed card's QR code. The create
	 * screen is expected to read the address as 北京科技路1号 (city, then street). It should also drop
	 * separators and the +86 prefix from phones, so +86 138-0000-1234 becomes 13800001234.
	 */
	private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:王五\r\nORG:示例公司\r\nTITLE:经理\r\n"
			+ "TEL;TYPE=CELL,VOICE:+86 138-0000-1234\r\nTEL;TYPE=WORK,VOICE:010-12345678\r\nEMAIL:wang@example.com\r\n"
			+ "ADR;TYPE=WORK:;;科技路1号;北京;;;\r\nURL:http://www.example.com\r\nEND:VCARD\r\n";

	/**
	 * Account made in setUp; each test logs it in before opening screens.
	 */
	private Account me;

	/** The phone's camera; a photo it takes shows what the test put in front of it. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		/**
		 * The JPEG that the next takePicture hands over; it is static, so each test that takes a
		 * picture sets it first.
		 */
		static byte[] photo;

		/**
		 * Calls only the jpeg callback, at once and with a null Camera; the shutter and raw
		 * callbacks are never invoked.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(photo, null);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.account("secret1");
	}

	private static BitMatrix qr(String text, int size, ErrorCorrectionLevel level) throws Exception {
		// A square code of the given size, encoded as UTF-8 so the vCard's Chinese text keeps its
		// characters, at the given error-correction level.
		return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.ERROR_CORRECTION, level));
	}

	/**
	 * Points the scanner's camera at a QR code of the text: one preview frame (NV21, 640x480).
	 * zxing finds no code in a few of its own (e.g. "...circle?id=758&ljlfrom=120" at level L), so
	 * the code is the one of the first error-correction level whose frame zxing reads.
	 */
	private static void show(CaptureTwoDissmissActivity scanner, String text) throws Exception {
		// An NV21 frame is 640*480 luminance bytes followed by 640*480/2 chroma bytes, 460800 in
		// all; only the luminance part is written and the chroma part stays zero.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Levels are tried in enum order L, M, Q, H; if none decodes, the frame drawn last, at
		// level H, is still sent.
		for (ErrorCorrectionLevel level : ErrorCorrectionLevel.values()) {
			BitMatrix code = qr(text, 400, level);
			for (int y = 0; y < 480; y++) {
				for (int x = 0; x < 640; x++) {
					// The 400-pixel code is drawn with its top-left at (120, 40), centred in the
					// frame over x 120..519 and y 40..439; for example, frame pixel (120, 40)
					// takes code module (0, 0).
					boolean black = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
					// Black is luminance 0, and everything else is 255.
					frame[y * 640 + x] = (byte) (black ? 0 : 255);
				}
			}
			if (CaptureTwoDissmissActivity.decodeFrame(frame, 640, 480) != null) {
				break;
			}
		}
		// The scanner's own camera, started through surfaceCreated in scanner(), receives the
		// frame as a preview callback.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** A photo (JPEG) of a paper card, with a QR code holding the text when it is not null. */
	private static byte[] photo(String text) throws Exception {
		// An 800 by 800 white card with the 600-pixel code drawn from (100, 100), leaving a
		// 100-pixel white margin on every side.
		Bitmap card = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		card.eraseColor(Color.WHITE);
		BitMatrix code = text == null ? null : qr(text, 600, ErrorCorrectionLevel.L);
		// The code != null test in the loop condition skips drawing when text is null, so the card
		// stays blank.
		for (int y = 0; code != null && y < 600; y++) {
			for (int x = 0; x < 600; x++) {
				if (code.get(x, y)) {
					card.setPixel(x + 100, y + 100, Color.BLACK);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality-95 JPEG, the form that the jpeg picture callback delivers.
		card.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The QR icon in a tab's title bar, then "scan code" or "scan card"; the preview is shown. */
	private static CaptureTwoDissmissActivity scanner(Class<? extends Activity> tab, boolean card) throws Exception {
		// The tab's title-bar action opens a popup; its code or card entry is clicked in the
		// latest popup window.
		TestBackend.tab(tab).findViewById(R.id.title_right_action).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(card ? R.id.circle_dis_card : R.id.circle_dis_code).performClick();
		CaptureTwoDissmissActivity scanner = TestBackend.next(CaptureTwoDissmissActivity.class);
		// surfaceCreated is called by hand with the preview view's holder, so the scanner starts
		// its preview as if the surface had appeared.
		scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
		return scanner;
	}

	private static String field(Activity activity, int id) {
		// Reads the text of the card form's own edit field through getStrContent.
		return ((DeleteEditTextView) activity.findViewById(id)).getStrContent();
	}

	@Test
	public void scanningACardCodeOpensTheCard() throws Exception {
		Account anna = TestBackend.user("安娜");
		TestBackend.logInOnline(me);
		CaptureTwoDissmissActivity scanner = scanner(ActiveActivity.class, false);
		// The card URL names anna's identity, with her id as ljlfrom; the scanner must finish and
		// open the card page for it.
		show(scanner, "http://e.app.example/custom/card/identity?id=" + anna.identityId + "&ljlfrom=" + anna.id);
		CardViewActivity card = TestBackend.next(CardViewActivity.class);
		String url = shadowOf(card.getWebView()).getLastLoadedUrl();
		// Only the prefix is checked, so the loaded URL may carry further parameters.
		assertTrue(url, url.startsWith("http://e.app.example/custom/card/identity?id=" + anna.identityId + "&ljlfrom=" + anna.id));
		assertTrue(TestBackend.page(url).contains("安娜"));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void aCircleCodeOpensTheCircleASignInCodeSignsInAndOtherCodesAreRefused() throws Exception {
		Account anna = TestBackend.user("安娜");
		String circleId = new JSONObject(TestBackend.apiAs(anna.token, "circle/create", "naturalName", "读书会")).getString("id");
		TestBackend.apiAs(me.token, "circle/checkin", "id", circleId);
		TestBackend.logInOnline(me);

		CaptureTwoDissmissActivity scanner = scanner(DynamicMainActivity.class, false);
		// A URL outside the app's card paths is refused with barcode_msg_fail, and the scanner
		// stays open for the next frame.
		show(scanner, "http://www.example.com/");
		TestBackend.waitFor(() -> scanner.getString(R.string.barcode_msg_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!scanner.isFinishing());
		TestBackend.waitFor(() -> true);
		// The same scanner then reads a circle code and opens the circle's page.
		show(scanner, "http://e.app.example/custom/card/circle?id=" + circleId + "&ljlfrom=" + anna.id);
		CircleInfoActivity circle = TestBackend.next(CircleInfoActivity.class);
		String url = shadowOf(circle.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://e.app.example/custom/card/circle?id=" + circleId));

		// A new scanner is opened for the sign-in code; its page must report 签到成功, and the circle
		// page must show 已签到.
		CaptureTwoDissmissActivity again = scanner(DynamicMainActivity.class, false);
		show(again, "http://e.app.example/custom/card/circle/qrsign?id=" + circleId);
		QrcodeSignActivity sign = TestBackend.next(QrcodeSignActivity.class);
		assertTrue(TestBackend.page(shadowOf(sign.getWebView()).getLastLoadedUrl()).contains("签到成功"));
		assertTrue(TestBackend.page("http://e.app.example/custom/card/circle?id=" + circleId).contains("已签到"));
	}

	@Test
	public void aPhotographedPaperCardIsEditedSavedAndCollected() throws Exception {
		TestBackend.logInOnline(me);
		// The camera will hand back a card photo whose QR code holds the vCard.
		PhotoCamera.photo = photo(VCARD);
		CaptureTwoDissmissActivity scanner = scanner(ActiveActivity.class, true);
		// btn_1 takes the picture, so the JPEG reaches the scanner and the create screen opens,
		// filled from the vCard.
		scanner.findViewById(R.id.btn_1).performClick();
		CreateCardActivity create = TestBackend.next(CreateCardActivity.class);
		assertEquals("王五", field(create, R.id.create_card_name));
		assertEquals("示例公司", field(create, R.id.create_card_company));
		assertEquals("北京科技路1号", field(create, R.id.create_card_address));
		assertEquals("13800001234", field(create, R.id.create_card_mobile_phone));
		assertEquals("01012345678", field(create, R.id.create_card_work_call));

		((DeleteEditTextView) create.findViewById(R.id.create_card_name)).setStrContent("");
		// Saving with an empty name is refused with 请输入姓名, and nothing is saved.
		create.findViewById(R.id.title_right_button).performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		((DeleteEditTextView) create.findViewById(R.id.create_card_name)).setStrContent("王五");
		((DeleteEditTextView) create.findViewById(R.id.create_card_position)).setStrContent("总经理");
		create.findViewById(R.id.title_right_button).performClick();
		// Saving is done once the success toast shows and the account's roster holds an entry.
		TestBackend.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()) && !TestBackend.store.roster(me.id).isEmpty());
		assertTrue(create.isFinishing());

		JSONObject row = new JSONArray(TestBackend.apiAs(me.token, "friends/index")).getJSONObject(0);
		// The friends row links my card to the new card, with sub 1.
		assertEquals(me.identityId, row.getString("identity_id"));
		assertEquals(1, row.getInt("sub"));
		// The saved card's contact data shows the edited title 总经理 rather than the vCard's 经理.
		JSONObject card = new JSONArray(TestBackend.apiAs(me.token, "identity/show", "identityIds",
				row.getString("friendIdentity_id"), "infoTag", "Contact")).getJSONObject(0);
		assertEquals("王五", card.getString("displayName"));
		assertEquals("总经理", card.getString("identityTitle"));
		assertEquals("13800001234", card.getString("mobile"));
	}

	@Test
	public void withSeveralCardsIPickTheOneThatCollectsAndAnUnreadPhotoOffersARetry() throws Exception {
		// A second card is made first, so saving asks which of my two cards collects the contact.
		TestBackend.apiAs(me.token, "identity/new", "identityBase.identityTitle", "同事", "nameField", "realname");
		TestBackend.logInOnline(me);
		PhotoCamera.photo = photo(VCARD);
		CaptureTwoDissmissActivity scanner = scanner(ActiveActivity.class, true);
		scanner.findViewById(R.id.btn_1).performClick();
		CreateCardActivity create = TestBackend.next(CreateCardActivity.class);
		create.findViewById(R.id.title_right_button).performClick();
		// Picks entry 1 of 2, the card made above, and the friends row's identity_id must be that
		// card's.
		TestBackend.chooseCard(create, 2, 1); // 同事
		TestBackend.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()) && !TestBackend.store.roster(me.id).isEmpty());
		JSONObject row = new JSONArray(TestBackend.apiAs(me.token, "friends/index")).getJSONObject(0);
		assertEquals(me.identity(1), row.getString("identity_id"));

		// A blank card photo has no code to read: the create screen opens with a parse_msg_fail
		// dialog, and its positive button opens a new scanner and finishes the create screen.
		PhotoCamera.photo = photo(null);
		scanner = scanner(ActiveActivity.class, true);
		scanner.findViewById(R.id.btn_1).performClick();
		create = TestBackend.next(CreateCardActivity.class);
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(create.getString(R.string.parse_msg_fail), shadowOf(retry).getMessage().toString());
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CaptureTwoDissmissActivity again = TestBackend.next(CaptureTwoDissmissActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_1).getVisibility());
		assertTrue(create.isFinishing());
	}

	@Test
	public void myCardsQrCodeIsShownAndSavedToTheGallery() throws Exception {
		TestBackend.logInOnline(me);
		MyNewsCardActivity mine = TestBackend.tab(MyNewsCardActivity.class);
		ListView list = mine.findViewById(R.id.my_card_listview);
		// Waits until the list holds more than one child, then opens the first row's card for
		// editing.
		TestBackend.waitFor(() -> list.getChildCount() > 1);
		list.getChildAt(0).findViewById(R.id.setting_activity_info_layout).performClick();
		CardEditActivity edit = TestBackend.next(CardEditActivity.class);
		edit.findViewById(R.id.title_right_button).performClick();
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.card_card_list);
		// The title-bar menu dialog is waited on until it has three entries; the first one opens
		// the QR screen.
		TestBackend.waitFor(() -> menu.getChildCount() == 3);
		menu.getChildAt(0).findViewById(R.id.ceate_card_layout).performClick(); // 查看二维码
		QuickMarkActivity quick = TestBackend.next(QuickMarkActivity.class);
		View save = quick.findViewById(R.id.title_right_button);
		// The save button is enabled once the QR image is ready, so it is waited on before the
		// image is read.
		TestBackend.waitFor(save::isEnabled);
		String myCard = "http://e.app.example/custom/card/identity?id=" + me.identityId + "&ljlfrom=" + me.id;
		Bitmap shown = ((BitmapDrawable) ((ImageView) quick.findViewById(R.id.quick_mark_view)).getDrawable()).getBitmap();
		// The shown bitmap, decoded back, must give my card's URL, with my identity and my id as
		// ljlfrom.
		assertEquals(myCard, CaptureTwoDissmissActivity.decodeBitmap(shown));

		// The JPEG the media store is handed (Robolectric's media store can't close its own file
		// streams on this JVM).
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		shadowOf(quick.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		// Saving writes the JPEG to the registered stream, shows 已保存到 followed by the saved path,
		// and broadcasts a media scan for the file.
		save.performClick();
		TestBackend.waitFor(() -> save.isEnabled() && ShadowToast.getTextOfLatestToast().startsWith("已保存到"));
		byte[] jpeg = saved.toByteArray();
		assertEquals(myCard, CaptureTwoDissmissActivity.decodeBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		// substring(4) drops the four characters 已保存到, leaving the path that the scan intent's
		// data must end with.
		assertTrue(scan.getDataString(), scan.getDataString().endsWith(ShadowToast.getTextOfLatestToast().substring(4)));
	}

	@Test
	public void aCirclesQrCodeIsShownFromMyCircles() throws Exception {
		String circleId = new JSONObject(TestBackend.apiAs(me.token, "circle/create", "naturalName", "读书会")).getString("id");
		TestBackend.logInOnline(me);
		GroupMainActivity circles = Robolectric.buildActivity(GroupMainActivity.class).setup().get();
		ListView list = circles.findViewById(R.id.circle_main_listview);
		// Header views come first in the list, so the first circle row is at
		// getHeaderViewsCount(); the wait also needs that row to have its QR icon.
		TestBackend.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount()
				&& list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.two_dimension_code) != null);
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.two_dimension_code).performClick();
		QuickMarkActivity quick = TestBackend.next(QuickMarkActivity.class);
		TestBackend.waitFor(quick.findViewById(R.id.title_right_button)::isEnabled);
		// The title uses the circle wording, and the shown code decodes to the circle URL with my
		// id as ljlfrom.
		assertEquals(quick.getString(R.string.activity_circle_quick_mark), ((TextView) quick.findViewById(R.id.title)).getText());
		Bitmap shown = ((BitmapDrawable) ((ImageView) quick.findViewById(R.id.quick_mark_view)).getDrawable()).getBitmap();
		assertEquals("http://e.app.example/custom/card/circle?id=" + circleId + "&ljlfrom=" + me.id,
				CaptureTwoDissmissActivity.decodeBitmap(shown));
		View save = quick.findViewById(R.id.title_right_button);
		// With the gallery refused, saving ends in 保存失败, and the button is enabled again for
		// another try.
		TestBackend.refuseGallery(quick);
		save.performClick();
		TestBackend.waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(save.isEnabled());
	}
}
