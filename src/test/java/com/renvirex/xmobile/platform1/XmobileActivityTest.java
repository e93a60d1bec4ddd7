/*
 * Robolectric tests for XmobileActivity that drive its WebViewClient directly and check the loaded
 * URL, toasts, dialogs, the loading bar and menu selection. setUp fixes ANDROID_ID to "d" and
 * binds the billing intent to a StandInBillingService that gives the second SKU of each
 * getSkuDetails request a price, so shop pages have one.
 */
package com.renvirex.xmobile.platform1;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.*;
import android.webkit.*;
import com.android.vending.billing.StandInBillingService;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class XmobileActivityTest {
	XmobileActivity activity;
	WebView view;
	WebViewClient client;

	@Before
	public void setUp() {
		// A fixed id makes every expected URL end in "deviceId=d".
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "d");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				null, new StandInBillingService() {
					public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
						// The apostrophe in the price tests the escaping checked by shopPrices.
						PRICES.put(skus.getStringArrayList("ITEM_ID_LIST").get(1), "1'9");
						return super.getSkuDetails(v, p, t, skus);
					}
				});
		activity = Robolectric.setupActivity(XmobileActivity.class);
		view = activity.findViewById(R.id.webView);
		client = Shadows.shadowOf(view).getWebViewClient();
	}

	String loaded() {
		return Shadows.shadowOf(view).getLastLoadedUrl();
	}

	void bar(int milliseconds, int visibility) throws Exception {
		// Waits in real time, then runs the tasks posted to the main looper before reading the
		// visibility.
		Thread.sleep(milliseconds);
		ShadowLooper.idleMainLooper();
		assertEquals(visibility, activity.findViewById(R.id.loadingProgress).getVisibility());
	}

	@Test
	public void start() {
		assertEquals("http://localhost:8080/home?deviceId=d", loaded());
		assertNotNull(activity.inAppHelper.mService);
	}

	@Test
	public void followLinks() {
		client.shouldOverrideUrlLoading(view, "/a?b");
		// The concatenation checks the URL and that backButtonCounter is 1 in one assertion.
		assertEquals("/a?b&deviceId=d1", loaded() + activity.backButtonCounter);
	}

	@Test
	public void buyItem() {
		client.shouldOverrideUrlLoading(view, "/payment/buyItem?item=x");
		assertNotNull(ShadowToast.getLatestToast());
	}

	@Test
	public void shopPrices() {
		client.onPageFinished(view, "/shop");
		// The Java literal gives the regex '1\\'9', which matches the text '1\'9': the price must
		// appear single-quoted with its apostrophe backslash-escaped.
		assertTrue(loaded().matches("[^-]*price-[^-]*'1\\\\'9'.*"));
	}

	@Test
	public void httpAuth() {
		String[] given = { "" };
		HttpAuthHandler handler = new HttpAuthHandler() {
			public void proceed(String user, String password) {
				given[0] += user + password + ";";
			}
		};
		// The first request comes while authUser is empty; after that authUser is "u", and of "x"
		// and "localhost" only "localhost" proceeds, giving "u" plus an empty password, which
		// makes "u;".
		for (String host : new String[] { "localhost", "x", "localhost" }) {
			client.onReceivedHttpAuthRequest(view, handler, host, "");
			ServerConnection.authUser = "u";
		}
		// Resets the shared static so later tests see no authentication.
		ServerConnection.authUser = "";
		assertEquals("u;", given[0]);
	}

	@Test
	public void notConnected() {
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loadingIndicator() throws Exception {
		client.onPageStarted(view, "", null);
		// After 300 ms the bar is still hidden and by 700 ms it shows; finishing the page hides it
		// within 200 ms.
		bar(300, View.GONE);
		bar(400, View.VISIBLE);
		client.onPageFinished(view, "");
		bar(200, View.GONE);
	}

	@Test
	public void navigationMenu() {
		ViewGroup menu = activity.findViewById(R.id.navigationMenu);
		// Clicks the second button (Shop); after "/x" finishes, the third button must be selected.
		menu.getChildAt(1).performClick();
		client.onPageFinished(view, "/x");
		assertTrue(loaded().endsWith("/shop?deviceId=d") && menu.getChildAt(2).isSelected());
	}
}
