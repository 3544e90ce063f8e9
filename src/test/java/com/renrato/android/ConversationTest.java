/*
 * Robolectric tests of the chat screen with user 1, each driving ConversationActivity through its
 * views and checking the result on screen, in the backend's message history or in the local
 * MessageEntityInfo table. setUp starts TestBackend and signs in an account, and the helpers
 * history, lastBody and row use that account's token or id to read back what was stored. openChat
 * builds the activity and waits for its progress dialog to close before a test reads the list. The
 * tests cover a notification opening the chat, text, a gallery photo, received and recorded voice
 * notes, a failed voice download, a foreign broadcast and a message queued offline.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.application.MingxinpianApp;
import com.renrato.android.message.entity.MessageEntityInfo;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat with the service account (user 1). */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	private Application app;
	/**
	 * The signed-in account from setUp; its token and id key the history and database queries
	 * below.
	 */
	private Account me;

	/**
	 * Runs before each test, so every test starts with a started backend and a signed-in account.
	 */
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		me = TestBackend.signedIn();
	}

	/**
	 * Asks the API, as me, for up to 100 messages exchanged with user 1; any failure is rethrown
	 * as a RuntimeException, so callers and the lambdas passed to waitFor need no throws clause.
	 */
	private JSONArray history() {
		try {
			return new JSONArray(TestBackend.apiAs(me.token, "message/history", "userId", "1", "count", "100"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String lastBody() {
		JSONArray history = history();
		// An empty history gives the empty string rather than failing, so waits on the body simply
		// keep checking until a message exists.
		return history.length() == 0 ? "" : history.optJSONObject(history.length() - 1).optString("body");
	}

	@Test
	public void theNotificationOpensTheChatWhereITalkWithTheServiceAccount() throws Exception {
		TestBackend.startNotificationService();
		TestBackend.xmpp.sendChat(1, me.id, "欢迎使用");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for notification id 1 to be posted; firing its contentIntent then opens the chat
		// as a tap on the notice would.
		TestBackend.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
		Notification notification = shadowOf(notifications).getNotification(1);
		notification.contentIntent.send();
		ConversationActivity chat = TestBackend.next(ConversationActivity.class);
		assertNull(shadowOf(notifications).getNotification(1)); // opening the chat clears its notices
		ListView list = chat.findViewById(R.id.message_list_view);
		// One row: the welcome text just received.
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(chat.findViewById(R.id.btn_send_message).isEnabled()); // nothing to send in an empty field

		((EditText) chat.findViewById(R.id.edit_send_msg)).setText("你好");
		chat.findViewById(R.id.btn_send_message).performClick();
		// The sent text becomes the second row, then appears on the backend as entry 1 with
		// direction "to".
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		TestBackend.waitFor(() -> "你好".equals(lastBody()));
		assertEquals("to", history().getJSONObject(1).getString("direction"));
		// row() stays null until the local table has an entry for this chat; after the first send
		// it holds 你好.
		TestBackend.waitFor(() -> row() != null);
		assertEquals("你好", row().getContent());

		// A second incoming message and a second send follow; the single table row now holds 谢谢,
		// so it is updated in place rather than a new row being added.
		TestBackend.xmpp.sendChat(1, me.id, "请问有什么问题");
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 3);
		((EditText) chat.findViewById(R.id.edit_send_msg)).setText("谢谢");
		chat.findViewById(R.id.btn_send_message).performClick();
		TestBackend.waitFor(() -> "谢谢".equals(row().getContent()));
		assertEquals(1, MingxinpianApp.dbUtils.findAll(Selector.from(MessageEntityInfo.class)).size());
	}

	private ConversationActivity openChat() throws Exception {
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Both conditions are needed: a dialog must have been shown and then dismissed, so the
		// list is not read while loading is still shown.
		TestBackend.waitFor(() -> ShadowProgressDialog.getLatestDialog() != null && !ShadowProgressDialog.getLatestDialog().isShowing());
		return chat;
	}

	/** The row the chat's list shows for the message at the position. */
	private static View rowAt(ConversationActivity chat, int position) {
		ListView list = chat.findViewById(R.id.message_list_view);
		// Passing null as the convertView makes the adapter build a new row, so the row exists
		// even if the ListView has not laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void aPhotoFromTheGalleryIsUploadedSentAndOpensLarge() throws Exception {
		TestBackend.startNotificationService();
		ConversationActivity chat = openChat();
		((GridView) chat.findViewById(R.id.grid_view_emotion_image)).performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(chat).peekNextStartedActivityForResult().intent.getAction());
		TestBackend.returnFile(chat, TestBackend.photo(64, 48));
		// The upload is finished once the last body is an img tag pointing at the files host.
		TestBackend.waitFor(() -> lastBody().startsWith("<img src=\"http://api.app.example/files/"));
		// Keeps only the value of the src attribute, which the large view must receive as its
		// image_url extra.
		String link = lastBody().replaceAll(".*src=\"([^\"]*)\".*", "$1");
		rowAt(chat, 0).findViewById(R.id.left_region).performClick();
		ViewImageActivity large = TestBackend.next(ViewImageActivity.class);
		assertEquals(link, large.getIntent().getStringExtra("image_url"));
		// External storage is reported mounted before the save is tapped; a toast ending in 成功!
		// marks the save as done.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		large.findViewById(R.id.title_right_button).performClick(); // "发布" saves the picture
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("成功!"));
	}

	@Test
	public void aVoiceMessageFromTheServiceAccountIsDownloadedAndPlayed() throws Exception {
		// A few bytes that start with the AMR header text; their count is what the cached file's
		// length must match.
		byte[] voice = "#!AMR\n0123456789".getBytes(StandardCharsets.ISO_8859_1);
		String link = upload(voice);
		TestBackend.xmpp.sendChat(1, me.id, "<audio src=\"" + link + "\" length=\"16\" format=\"amr\" duration=\"3\"></audio>");
		// Every media source reports a 3000 ms duration and no preparation delay, so the shadow
		// player can prepare and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ConversationActivity chat = openChat();
		View row = rowAt(chat, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.left_audio).getVisibility());
		row.findViewById(R.id.left_region).performClick();
		// Downloads go into mingxinpian_audio under the app's external storage directory; the wait
		// needs exactly one file there, with the uploaded byte count.
		File cached = new File(MingxinpianApp.getInstance().getExternalStorageDirectory(), "mingxinpian_audio");
		TestBackend.waitFor(() -> cached.list() != null && cached.list().length == 1 && cached.listFiles()[0].length() == voice.length);
		ImageView icon = row.findViewById(R.id.left_audio_image_view);
		// Playback shows as a running AnimationDrawable on the row's audio icon.
		TestBackend.waitFor(() -> icon.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) icon.getDrawable()).isRunning());
	}

	@Test
	public void aVoiceThatCannotBeDownloadedSaysSoAndIsNotCached() throws Exception {
		// The link points at a file that was never uploaded, so its download fails.
		TestBackend.xmpp.sendChat(1, me.id, "<audio src=\"http://api.app.example/files/gone.amr\" length=\"16\" format=\"amr\" duration=\"3\"></audio>");
		ConversationActivity chat = openChat();
		rowAt(chat, 0).findViewById(R.id.left_region).performClick();
		TestBackend.waitFor(() -> chat.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		File cached = new File(MingxinpianApp.getInstance().getExternalStorageDirectory(), "mingxinpian_audio");
		// The cache directory must exist yet be empty; if it were missing, list() would return
		// null and this line would throw.
		assertEquals(0, cached.list().length);
	}

	@Test
	public void aBroadcastFromAnotherAppIsNotShownAsAMessage() throws Exception {
		ConversationActivity chat = openChat();
		// A broadcast with the action intent_receive_message and a body extra, sent through the
		// application rather than by the chat service.
		app.sendBroadcast(new Intent("intent_receive_message").putExtra("body", "假消息"));
		// Idling the main looper delivers the broadcast before the count is read; the list must
		// stay empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) chat.findViewById(R.id.message_list_view)).getAdapter().getCount());
	}

	@Test
	public void aMessageWrittenOfflineIsQueuedAndSentAfterTheNextLogin() throws Exception {
		// The notification service is not started until after this send.
		ConversationActivity chat = openChat();
		((EditText) chat.findViewById(R.id.edit_send_msg)).setText("在吗");
		chat.findViewById(R.id.btn_send_message).performClick();
		// Sending while the service is not running makes the screen start NotificationService, and
		// the backend still has no message.
		TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(0, history().length());
		TestBackend.startNotificationService();
		// Once the service runs, the queued text reaches the history.
		TestBackend.waitFor(() -> history().length() == 1);
		assertEquals("在吗", lastBody());
	}

	@Test
	public void holdingTheTalkButtonForASecondOrMoreUploadsAndSendsTheVoice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestBackend.startNotificationService();
		ConversationActivity chat = openChat();
		// Switches the input from the text field to the talk button.
		chat.findViewById(R.id.voice_message_btn).performClick();
		View talk = chat.findViewById(R.id.press_chat_btn);
		Set<String> recorded = new HashSet<>();
		// under a second keeps no recording and sends nothing; the 2 s one is held while the 3 s one uploads
		for (int seconds : new int[] { 0, 3, 2 }) {
			talk.performLongClick();
			// recorded.add returns false for a name already seen, so only the file created by this
			// long click passes the filter, and its name is remembered for the next round.
			File[] recording = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("recaudio_") && recorded.add(name));
			assertEquals(1, recording.length); // the short one was deleted
			Files.write(recording[0].toPath(), voice(seconds).getBytes(StandardCharsets.US_ASCII)); // the microphone (the shadow recorder writes nothing)
			// Advances the main looper by the hold time plus 500 ms: 500 ms for 0 s, 3500 ms for 3
			// s and 2500 ms for 2 s; the ACTION_UP then ends the hold.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 500));
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		// Two messages, because the hold shorter than a second sends nothing.
		TestBackend.waitFor(() -> history().length() == 2);
		Set<String> notes = new HashSet<>(); // each note with its own length and duration, whichever upload answers first
		JSONArray history = history();
		for (int i = 0; i < 2; i++) {
			String body = history.getJSONObject(i).getString("body");
			// The first pattern keeps the src link, whose file content TestBackend.page returns;
			// the second drops everything up to and including the src attribute, leaving the
			// length, format and duration attributes and the closing tag.
			notes.add(TestBackend.page(body.replaceAll(".*src=\"([^\"]*)\".*", "$1")) + body.replaceAll(".*src=\"[^\"]*\"", ""));
		}
		assertEquals(Set.of(voice(3) + " length=\"24\" format=\"amr\" duration=\"3\"></audio>",
				voice(2) + " length=\"18\" format=\"amr\" duration=\"2\"></audio>"), notes);
		// Both the live screen and a newly opened one must list the two notes, with the audio view
		// visible on row 0.
		for (ConversationActivity screen : new ConversationActivity[] { chat, openChat() }) { // and after reopening
			TestBackend.waitFor(() -> ((ListView) screen.findViewById(R.id.message_list_view)).getAdapter().getCount() == 2);
			assertEquals(View.VISIBLE, rowAt(screen, 0).findViewById(R.id.left_audio).getVisibility());
		}
	}

	/**
	 * The AMR header text (6 characters) repeated seconds + 1 times: voice(3) is 24 bytes and
	 * voice(2) is 18, the length attributes the test expects.
	 */
	private static String voice(int seconds) {
		return "#!AMR\n".repeat(seconds + 1);
	}

	/** Puts a recording on the server (upload/file), as the service account's client would; answers its link. */
	private String upload(byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.app.example/upload/file").openConnection();
		// Authenticates with the remember-me cookie carrying my token.
		c.setRequestProperty("Cookie", "SPRING_SECURITY_REMEMBER_ME_COOKIE=" + me.token);
		// A hand-built multipart body: one part named file, opened by --b0 and closed by --b0--,
		// with the raw bytes in between.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.amr\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// The JSON answer's link field is the file's download URL.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("link");
		}
	}

	private MessageEntityInfo row() {
		try {
			// The local entry of type 5 for me and contentId 1, or null while none exists;
			// failures are rethrown unchecked.
			return MingxinpianApp.dbUtils.findFirst(MessageEntityInfo.class, WhereBuilder.b("type", "=", 5)
					.and("currentUserId", "=", me.id).and("contentId", "=", 1));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
