/*
 * Tests that the my-demands and create-demand screens load the web host's pages with the session
 * token and client=android, and that a demand posted through the create page's form then appears
 * in the list. fetch does the WebView's loading over plain HTTP, and href pulls a link's target
 * out of a page. The second test drives the list screen's WebViewClient directly to check that the
 * create button hides while the create page is shown and returns with the list.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.renrato.android.card.MyNewsCardActivity;
import com.renrato.android.message.activity.MyDamendActivity;
import com.renrato.android.message.activity.pushDamendActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My demands and posting one: the web host's pages in the app's two WebView screens. */
@RunWith(RobolectricTestRunner.class)
public class DemandTest {
	private String token;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		token = TestBackend.signedIn().token;
	}

	/** The page at the URL as a WebView gets it: a GET, or a form POST; redirects followed. */
	static String fetch(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A non-null form turns the request into a POST with the string as its body; any status
		// other than 200 fails the test.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String href(String page, String text) {
		// With (?s) the pattern spans lines, and the greedy leading .* makes it take the last
		// anchor whose text is exactly text; if none matches, the whole page comes back unchanged.
		return page.replaceAll("(?s).*<a href=\"([^\"]*)\">" + text + "</a>.*", "$1");
	}

	@Test
	public void aDemandPostedOnTheCreatePageIsListedInMyDemands() throws Exception {
		MyNewsCardActivity cards = TestBackend.tab(MyNewsCardActivity.class);
		cards.findViewById(R.id.my_demand_item).performClick();
		MyDamendActivity mine = TestBackend.next(MyDamendActivity.class);
		String list = shadowOf(mine.getWebView()).getLastLoadedUrl();
		assertEquals("http://e.app.example/custom/demand/invite/mylist&token=" + token + "&client=android", list);
		assertTrue(fetch(list, null).contains("<title>我的需求</title>"));

		mine.findViewById(R.id.title_right_button).performClick(); // "创建"
		pushDamendActivity post = TestBackend.next(pushDamendActivity.class);
		String create = shadowOf(post.getWebView()).getLastLoadedUrl();
		assertEquals("http://e.app.example/custom/demand/invite/post&token=" + token + "&client=android", create);
		// Takes the create page's form action and posts a percent-encoded title with content x;
		// both the answer and the list must then show the title as a link.
		String action = fetch(create, null).replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1");
		assertTrue(fetch(action, "title=" + "%E6%8B%9B%E8%81%98" + "&content=x").contains(">招聘</a>"));
		assertTrue(fetch(list, null).contains(">招聘</a>"));
	}

	@Test
	public void theCreateButtonHidesWhileMyDemandsShowsTheCreatePage() throws Exception {
		MyDamendActivity mine = Robolectric.buildActivity(MyDamendActivity.class).setup().get();
		WebView web = mine.getWebView();
		View create = mine.findViewById(R.id.title_right_button);
		String list = shadowOf(web).getLastLoadedUrl();
		// Passing the 发布需求 link to the client's shouldOverrideUrlLoading hides the create button,
		// and passing the list URL back shows it again.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href(fetch(list, null), "发布需求"));
		assertEquals(View.INVISIBLE, create.getVisibility());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, list);
		assertEquals(View.VISIBLE, create.getVisibility());
	}
}
