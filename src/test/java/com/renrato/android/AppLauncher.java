package com.renrato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app in Robolectric, its host here, against the stand-in server. It opens
 * the manifest's LAUNCHER activity, follows each activity and service the app starts, prints each
 * screen's visible text and saves a PNG of it under target/screens/. Surefire's normal run leaves
 * it out:
 *
 * <pre>
 * mvn -q test -Dtest=AppLauncher
 * mvn -q test -Dtest=AppLauncher -Dapp.do="register_bt;phone_edit=13900000001;login_btn;phone_edit={sms:13900000001};login_btn"
 * </pre>
 *
 * app.do holds steps separated by ';': "id=text" types text into the view with that id on the
 * current screen or the shown tab's page ({sms:mobile} stands for the code the server sent to that
 * mobile), "id" clicks it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {
	private Application app;
	private Activity current;
	/** The shown tab's page when the current activity is a TabActivity. */
	private Activity page;
	private int screens;

	@Test
	public void start() throws Exception {
		TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		for (String step : System.getProperty("app.do", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			String[] idAndText = step.split("=", 2);
			int id = app.getResources().getIdentifier(idAndText[0], "id", app.getPackageName());
			View view = current.findViewById(id);
			if (view == null && page != null) {
				view = page.findViewById(id);
			}
			if (idAndText.length == 2) {
				String text = idAndText[1];
				if (text.startsWith("{sms:")) {
					text = TestBackend.http.smsCode(text.substring(5, text.length() - 1));
				}
				((TextView) view).setText(text);
				System.out.println("> typed \"" + text + "\" into " + idAndText[0]);
			} else {
				System.out.println("> click " + step + ": " + view.performClick());
				Intent next = waitForNextActivity();
				if (next != null) {
					follow(next);
				} else if (page != null && view.getRootView() == current.getWindow().getDecorView()) {
					showPage();
				} else {
					show(page != null ? page : current);
				}
			}
		}
	}

	/** Opens the activity, then each one it starts in turn, running the services started meanwhile. */
	private void follow(Intent intent) throws Exception {
		while (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, intent).setup().get();
			page = null;
			show(current);
			if (current instanceof android.app.TabActivity) {
				showPage();
			}
			intent = waitForNextActivity();
		}
	}

	/** Robolectric's TabHost keeps the tab specs only: opens the current tab's page itself. */
	private void showPage() throws Exception {
		TabHost tabs = ((android.app.TabActivity) current).getTabHost();
		Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		page = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
				.asSubclass(Activity.class), content).setup().get();
		show(page);
	}

	private Intent waitForNextActivity() throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			TestBackend.waitFor(() -> true);
			Thread.sleep(50);
			startServices();
		}
		return shadowOf(app).getNextStartedActivity();
	}

	private void startServices() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			System.out.println("(service " + intent.getComponent().getShortClassName() + " started)");
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	private void show(Activity activity) throws Exception {
		// Lets the screen's first answers from the server arrive and show.
		long settled = System.currentTimeMillis() + 700;
		TestBackend.waitFor(() -> System.currentTimeMillis() > settled);
		System.out.println("=== screen " + (++screens) + ": " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printVisibleText(root, "  ");
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
			ShadowToast.reset();
		}
		if (activity.isFinishing()) {
			System.out.println("  (finished, result " + shadowOf(activity).getResultCode() + ")");
		}
		File png = new File("target/screens/screen-" + screens + ".png");
		png.getParentFile().mkdirs();
		int w = root.getWidth() > 0 ? root.getWidth() : 360;
		int h = root.getHeight() > 0 ? root.getHeight() : 640;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (screenshot " + png.getPath() + ")");
	}

	/** Prints the text a person would see: shown TextViews, Buttons and EditTexts in layout order. */
	private static void printVisibleText(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String id = v.getId() > 0 ? "#" + v.getResources().getResourceEntryName(v.getId()) + " " : "";
			if (tv.getText() != null && tv.getText().length() > 0) {
				System.out.println(indent + v.getClass().getSimpleName() + " " + id + "\"" + tv.getText() + "\"");
			} else if (tv instanceof EditText) {
				System.out.println(indent + v.getClass().getSimpleName() + " " + id + "[hint: " + tv.getHint() + "]");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printVisibleText(g.getChildAt(i), indent);
			}
		}
	}
}
