/*
 * Robolectric tests of printed-card orders, from the shop page in a WebView through the payment
 * screen to the order list, run against TestBackend started in setUp with a signed-in account. The
 * shop page is fetched over HTTP with redirects turned off. Its buy link, and the Location header
 * that link redirects to, are then fed to the WebView's client by hand, and that opens the payment
 * screen. Order state is checked through the order/my API, whose first entry myOrder() reads.
 * Balance and server-side orders are prepared directly before the screens are opened.
 */
package com.renrato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.renrato.android.TestBackend.Account;
import com.renrato.android.setting.activity.MyOrderActivity;
import com.renrato.android.setting.activity.PaymentActivity;
import com.renrato.android.setting.activity.PrintCardActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Printed cards: the shop page makes the order, the payment screen, my orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Account signed in for each test; its token goes into the shop URL and the API calls, and its
	 * id goes into the balance.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		me = TestBackend.signedIn();
	}

	/** The answer of the web host at the URL, not following a redirect. */
	private static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		// try-with-resources closes the stream; the whole body is read and decoded as UTF-8, which
		// the 购买 anchor text needs.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Settings, "print card": the shop page's WebView, loaded with the token, and from then on
	 * calling onPageStarted and onPageFinished on each load, as a phone's does.
	 */
	private WebView openShop() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_print_card).performClick();
		WebView web = TestBackend.next(PrintCardActivity.class).getWebView();
		assertEquals("http://e.app.example/custom/printcard/?token=" + me.token + "&client=android", shadowOf(web).getLastLoadedUrl());
		// Fires the client's page-started and page-finished callbacks for this first load, as a
		// real page load would.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		return web;
	}

	/** Settings, "print card", and "购买" on the shop page: its redirect opens the payment screen. */
	private PaymentActivity buyPrintedCards() throws Exception {
		WebView web = openShop();
		String page = shadowOf(web).getLastLoadedUrl();
		// (?s) lets .* cross newlines, so the whole body is replaced by the href of the anchor
		// whose text is 购买; if there is no such anchor, the body comes back unchanged.
		String buy = body(get(page)).replaceAll("(?s).*<a href=\"([^\"]*)\">购买</a>.*", "$1");
		// The link click is delivered to the WebView client by hand; the assertion below expects
		// the client to load the link in the same WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, buy);
		assertEquals(buy, shadowOf(web).getLastLoadedUrl());
		// Because redirects are not followed, the buy link's response carries the order-creating
		// URL in its Location header.
		String createorder = get(buy).getHeaderField("Location");
		// Passing that URL to onPageStarted is what makes the client open the payment screen.
		shadowOf(web).getWebViewClient().onPageStarted(web, createorder, null);
		PaymentActivity payment = TestBackend.next(PaymentActivity.class);
		// Waits until the commodity amount is filled, meaning the order details have arrived.
		TestBackend.waitFor(() -> text(payment, R.id.commodity_money_content).length() > 0);
		return payment;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the order object of the first entry of order/my; the tests that call this have made
	 * one order.
	 */
	private JSONObject myOrder() throws Exception {
		return new JSONArray(TestBackend.apiAs(me.token, "order/my")).getJSONObject(0).getJSONObject("order");
	}

	@Test
	public void aPrintOrderIsConfirmedButAlipayLeavesItUnpaid() throws Exception {
		PaymentActivity payment = buyPrintedCards();
		// With no balance, the goods cost 50.0元 and the amount to pay is 60.0元.
		assertEquals("50.0元", text(payment, R.id.commodity_money_content));
		assertEquals("60.0元", text(payment, R.id.to_cope_with_content));
		((EditText) payment.findViewById(R.id.name_content)).setText("张三");
		((EditText) payment.findViewById(R.id.mobile_number_content)).setText("13900000000");
		((EditText) payment.findViewById(R.id.address_content)).setText("北京市");
		Button pay = payment.findViewById(R.id.comfirm_button);
		// With name, mobile and address filled, confirming is expected to end in the 支付服务不可用 toast
		// while the button stays enabled for another try.
		pay.performClick();
		TestBackend.waitFor(() -> "支付服务不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pay.isEnabled());
		JSONObject order = myOrder();
		// The server holds the order as confirmed (orderStatus 1) and unpaid (payStatus 0), with
		// the consignee typed on the screen.
		assertEquals(1, order.getInt("orderStatus"));
		assertEquals(0, order.getInt("payStatus"));
		assertEquals("张三", order.getString("consignee"));

		// Only Alipay's own "9000" counts as paid; the stand-in never gives it, so the test does.
		Field field = PaymentActivity.class.getDeclaredField("applicationHandler");
		// applicationHandler is read through reflection, and setAccessible allows reading it even
		// when it is not public.
		field.setAccessible(true);
		Handler handler = (Handler) field.get(payment);
		// A message with what 1 carries a result string in the
		// resultStatus={...};memo={...};result={...} form; status 9000 must turn the button into
		// its disabled success state.
		handler.obtainMessage(1, "resultStatus={9000};memo={};result={}").sendToTarget();
		TestBackend.waitFor(() -> !pay.isEnabled());
		assertEquals(payment.getString(R.string.comfirm_success), pay.getText().toString());
	}

	@Test
	public void mobilePayTickedOffAndOnAgainIsStillThePayMethod() throws Exception {
		PaymentActivity payment = buyPrintedCards();
		CheckBox mobilePay = payment.findViewById(R.id.mobile_pay_check);
		// The two clicks untick and then tick the box again; paying must still go the mobile way
		// and give the same toast.
		mobilePay.performClick();
		mobilePay.performClick();
		assertTrue(mobilePay.isChecked());
		((EditText) payment.findViewById(R.id.name_content)).setText("张三");
		((EditText) payment.findViewById(R.id.mobile_number_content)).setText("13900000000");
		((EditText) payment.findViewById(R.id.address_content)).setText("北京市");
		payment.findViewById(R.id.comfirm_button).performClick();
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("支付服务不可用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPrintCardPageWithoutTheTokenIsLoadedAgainWithItOnce() throws Exception {
		WebView web = openShop();
		String page = shadowOf(web).getLastLoadedUrl();
		// Loads the shop page without the token; the client is expected to load it again with the
		// token, once.
		web.loadUrl("http://e.app.example/custom/printcard/");
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs at most 10 main-looper tasks: a page that keeps reloading itself never lets the
		// looper go idle, and the assertion below reports it instead of looping forever.
		for (int i = 0; i < 10 && !main.isIdle(); i++) {
			main.runOneTask();
		}
		assertTrue("the page keeps loading itself", main.isIdle());
		// The final load is the same tokened URL as the first one.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void anOrderTheBalanceCoversIsPaidWithoutAlipayAndListedAsPaid() throws Exception {
		// A balance of 100 covers the 60.0元 total, so the amount to pay drops to 0.0元.
		TestBackend.store.setBalance(me.id, 100);
		PaymentActivity payment = buyPrintedCards();
		assertEquals("0.0元", text(payment, R.id.to_cope_with_content));
		((EditText) payment.findViewById(R.id.address_content)).setText("北京市");
		Button pay = payment.findViewById(R.id.comfirm_button);
		// Only the address is filled here; the payment completes from the balance, which disables
		// the button and shows 支付成功.
		pay.performClick();
		TestBackend.waitFor(() -> !pay.isEnabled());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, myOrder().getInt("payStatus"));

		// The order list is built directly rather than opened from Settings; orders appear either
		// under paid or under pending.
		MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		LinearLayout paid = orders.findViewById(R.id.payed_layout);
		TestBackend.waitFor(() -> paid.getChildCount() == 1);
		assertEquals(0, ((LinearLayout) orders.findViewById(R.id.paying_layout)).getChildCount());
		// A long press on a paid order does not delete it; it shows the order_pay_status_fied
		// message.
		paid.getChildAt(0).findViewById(R.id.long_layout).performLongClick();
		assertEquals(orders.getString(R.string.order_pay_status_fied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myOrdersDeleteAnUnconfirmedOrderButNotAConfirmedOne() throws Exception {
		// The shop page is fetched without the WebView and its buy link is requested twice, each
		// request making one order; getResponseCode is what sends the request.
		String shop = body(get("http://e.app.example/custom/printcard/?token=" + me.token));
		for (int i = 0; i < 2; i++) {
			get(shop.replaceAll("(?s).*<a href=\"([^\"]*)\">购买</a>.*", "$1")).getResponseCode();
		}
		JSONArray mine = new JSONArray(TestBackend.apiAs(me.token, "order/my"));
		// The second entry of order/my is confirmed through the API, and the first stays
		// unconfirmed.
		String confirmed = mine.getJSONObject(1).getJSONObject("order").getString("orderId");
		TestBackend.apiAs(me.token, "order/confirm", "Order.orderId", confirmed, "Order.consignee", "张三",
				"Order.mobile", "13900000000", "Order.address", "北京市");

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_order_form).performClick();
		MyOrderActivity orders = TestBackend.next(MyOrderActivity.class);
		LinearLayout pending = orders.findViewById(R.id.paying_layout);
		TestBackend.waitFor(() -> pending.getChildCount() == 2);
		// Pending row 1 is the confirmed order, and a long press only shows order_status_fied; row
		// 0 is the unconfirmed one and is deleted through the dialog's positive button.
		pending.getChildAt(1).findViewById(R.id.long_layout).performLongClick();
		assertEquals(orders.getString(R.string.order_status_fied), ShadowToast.getTextOfLatestToast());
		pending.getChildAt(0).findViewById(R.id.long_layout).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete, both the list and the server hold only the confirmed order.
		TestBackend.waitFor(() -> pending.getChildCount() == 1);
		mine = new JSONArray(TestBackend.apiAs(me.token, "order/my"));
		assertEquals(1, mine.length());
		assertEquals(confirmed, mine.getJSONObject(0).getJSONObject("order").getString("orderId"));
	}
}
