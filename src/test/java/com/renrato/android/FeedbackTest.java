/*
 * Tests of giving feedback: the settings open the feedback circle screen, which joins me to circle
 * 708, and its title button leads to SendDynamicActivity, where text with a photo or a video is
 * posted. The helpers chain in order: openFeedback, then openSend, then previewAPhoto. newest
 * reads back the first speak of circle 708's list to check what was sent. Picked photos and videos
 * come back through TestBackend.returnFile, and the video's size, duration and frame are
 * registered on ShadowMediaMetadataRetriever before it is returned.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrato.android.base.activity.RecordVideoActivity;
import com.renrato.android.dynamic.activity.CircleDynamicActivity;
import com.renrato.android.dynamic.activity.PreviewPicActivity;
import com.renrato.android.dynamic.activity.SendDynamicActivity;
import com.renrato.android.util.PreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Feedback: posting to the feedback circle from the settings, with a photo. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		// Each test starts with a fresh account logged in.
		TestBackend.logIn(TestBackend.account("secret1"));
	}

	/** Opens the feedback circle from the "我" tab's settings, then its post screen. */
	private static CircleDynamicActivity openFeedback() throws Exception {
		TestBackend.openSettings().findViewById(R.id.btn_feedback).performClick();
		return TestBackend.next(CircleDynamicActivity.class);
	}

	/** Whether I am a member of the feedback circle. */
	private static boolean joined() {
		try {
			// A plain text search for "id":708 in the raw answer rather than parsing it; any
			// failure becomes an AssertionError.
			return TestBackend.apiAs(PreferencesUtil.getAuthToken(), "circle/participated").contains("\"id\":708");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The newest speak of the feedback circle. */
	private static JSONObject newest() throws Exception {
		// Element 0 of data is taken as the newest; an empty list makes getJSONObject(0) throw a
		// JSONException.
		return new JSONObject(TestBackend.apiAs(PreferencesUtil.getAuthToken(), "speak/list", "circleId", "708"))
				.getJSONArray("data").getJSONObject(0).getJSONObject("speak");
	}

	/** Its "说意见" button, once the circle screen has joined me to the feedback circle. */
	private static SendDynamicActivity openSend(CircleDynamicActivity circle) throws Exception {
		TestBackend.waitFor(FeedbackTest::joined);
		assertEquals("说意见", ((TextView) circle.findViewById(R.id.title_right_button)).getText().toString());
		circle.findViewById(R.id.title_right_button).performClick();
		return TestBackend.next(SendDynamicActivity.class);
	}

	/** Picks a photo for the post, then opens it large. */
	private static PreviewPicActivity previewAPhoto(SendDynamicActivity send) throws Exception {
		GridView photos = send.findViewById(R.id.add_course_gridview);
		// Cell 0's empty slot opens a chooser; item 1 leads to PickBitmapActivity, which gets a
		// 64x48 photo back.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.add_photo_null_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestBackend.returnFile(TestBackend.next(PickBitmapActivity.class), TestBackend.photo(64, 48));
		// The same cell now shows the photo, and tapping it opens the preview.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.add_photo_graph).performClick();
		return TestBackend.next(PreviewPicActivity.class);
	}

	@Test
	public void aPhotoTheGalleryRefusesGivesTheSaveButtonBack() throws Exception {
		PreviewPicActivity preview = previewAPhoto(openSend(openFeedback()));
		View save = preview.findViewById(R.id.title_right_button);
		// With the gallery refusing, the save ends in 保存失败 and the save button must be enabled
		// again.
		TestBackend.refuseGallery(preview);
		save.performClick();
		TestBackend.waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(save.isEnabled());
	}

	@Test
	public void feedbackWithAPhotoGoesToTheFeedbackCircle() throws Exception {
		CircleDynamicActivity circle = openFeedback();
		SendDynamicActivity send = openSend(circle);
		((EditText) send.findViewById(R.id.setting_feedback_info)).setText("很好用");

		PreviewPicActivity preview = previewAPhoto(send);
		// Once a photo is chosen, the video grid is hidden, and the preview counts one page.
		assertEquals(View.GONE, send.findViewById(R.id.add_video_gridview).getVisibility());
		assertEquals("1", ((TextView) preview.findViewById(R.id.total_page_text)).getText().toString());
		// Robolectric's media store cannot open its files on this JVM: the saved picture's bytes come here.
		ContentResolver resolver = preview.getContentResolver();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Whatever is written to item 1 under the external images URI lands in jpeg, so the save
		// can be checked by its size.
		shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg);
		preview.findViewById(R.id.title_right_button).performClick();
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已保存到Pictures/"));
		assertTrue(jpeg.size() > 0);

		send.findViewById(R.id.title_right_button).performClick();
		// Finishing the send screen marks the post as done.
		TestBackend.waitFor(send::isFinishing);
		JSONObject posted = newest();
		assertEquals("很好用", posted.getString("content"));
		String link = new JSONObject(posted.getString("annotations")).getJSONArray("images").getJSONObject(0).getString("url");
		// The uploaded image keeps the picked photo's 64 px width.
		assertEquals(64, ImageIO.read(new URL(link)).getWidth());
		ListView list = circle.findViewById(R.id.circle_main_listview);
		// Row 0 must show the new text and a type count of "1", for the one photo.
		TestBackend.waitFor(() -> list.getAdapter().getCount() > 2
				&& SquareTest.text(SquareTest.row(list, 0), R.id.message_item_dynamic_content).equals("很好用"));
		assertEquals("1", SquareTest.text(SquareTest.row(list, 0), R.id.message_item_dynamic_type_count));
	}

	@Test
	public void aPostNeedsItsTextAndCountsItsCharacters() throws Exception {
		SendDynamicActivity send = openSend(openFeedback());
		EditText text = send.findViewById(R.id.setting_feedback_info);
		TextView count = send.findViewById(R.id.setting_feedback_count);
		text.setText("  ");
		send.findViewById(R.id.title_right_button).performClick();
		assertEquals("请先输入内容", ShadowToast.getTextOfLatestToast());
		// 30 characters between two spaces give 70/100, that is 100 minus the 30 without the
		// spaces.
		text.setText(" 三十个字三十个字三十个字三十个字三十个字三十个字三十个字三十 ");
		assertEquals("70/100", count.getText().toString());
		// 101 NUL characters, each replaced by 字; this gives the limit toast and leaves the
		// counter at 70/100.
		text.setText(new String(new char[101]).replace('\0', '字'));
		assertEquals("最多只能输入100字", ShadowToast.getTextOfLatestToast());
		assertEquals("70/100", count.getText().toString());
	}

	@Test
	public void aVideoGoesUpWithItsCoverInsteadOfPhotos() throws Exception {
		SendDynamicActivity send = openSend(openFeedback());
		((EditText) send.findViewById(R.id.setting_feedback_info)).setText("看视频");
		GridView videos = send.findViewById(R.id.add_video_gridview);
		videos.getAdapter().getView(0, null, videos).findViewById(R.id.add_photo_null_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		RecordVideoActivity record = TestBackend.next(RecordVideoActivity.class);
		// The device's video: its bytes, and the frame and lengths its decoder reads.
		File video = File.createTempFile("video", ".mp4");
		Files.write(video.toPath(), "not really a movie".getBytes());
		// A 320x240 size, a 4000 ms duration, and a 320x240 frame at 2000000 µs, which is 2 s.
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		TestBackend.returnFile(record, video);
		// Once a video is chosen, the photo grid is hidden.
		assertEquals(View.GONE, send.findViewById(R.id.add_course_gridview).getVisibility());

		send.findViewById(R.id.title_right_button).performClick();
		TestBackend.waitFor(send::isFinishing);
		JSONObject posted = newest();
		assertEquals("看视频", posted.getString("content"));
		JSONObject sent = new JSONObject(posted.getString("annotations")).getJSONArray("videos").getJSONObject(0);
		assertEquals("mp4", sent.getString("format"));
		// duringTime is the 4000 ms duration in whole seconds.
		assertEquals("4", sent.getString("duringTime"));
		// The uploaded file holds the video's bytes, and its cover image keeps the frame's 320 px
		// width.
		assertEquals("not really a movie", TestBackend.page(sent.getString("url")));
		assertEquals(320, ImageIO.read(new URL(sent.getString("imgUrl"))).getWidth());
	}
}
