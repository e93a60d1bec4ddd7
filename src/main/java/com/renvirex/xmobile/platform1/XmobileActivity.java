/*
 * Hosts a WebView that shows pages from the server in ServerConnection, under a row of navigation
 * buttons built from a fixed menu, and binds the Play billing service for purchases. onCreate
 * builds one button per menu item, each loading its URL with the device id appended, and loads the
 * first item at once. The billing binder reaches inAppHelper asynchronously, so launchPurchaseFlow
 * works only after the bind has connected. Menu indices are one-based throughout.
 */
package com.renvirex.xmobile.platform1;

import android.app.*;
import android.content.*;
import android.os.*;
import android.provider.Settings.Secure;
import android.webkit.*;
import android.widget.*;
import com.android.vending.billing.IInAppBillingService;
import timber.log.Timber;

public class XmobileActivity extends Activity {
	public NavigationMenu menu = new NavigationMenu(new Item("Home", "/home"), new Item("Shop", "/shop"), new Item("More", "/more"));
	public InAppHelper inAppHelper = new InAppHelper();
	public int backButtonCounter;
	public boolean showLoadingIndicatorWithoutDelayOnNextRequest;
	/**
	 * One-based, as in NavigationMenu; 0 leaves every button unselected.
	 */
	private int selectedMenuItemIndex;
	private LinearLayout navigationMenu;

	/**
	 * The components are named getTitle and getUrl, so their accessors are item.getTitle() and
	 * item.getUrl().
	 */
	public record Item(String getTitle, String getUrl) {}

	public record NavigationMenu(Item... items) {
		public int getSize() {
			return items.length;
		}

		public Item getItemAtIndex(int index) {
			// Index 1 gives the first item; 0 or size+1 throws ArrayIndexOutOfBoundsException.
			return items[index - 1];
		}
	}

	public class InAppHelper implements ServiceConnection {
		public IInAppBillingService mService;

		public void onServiceConnected(ComponentName name, IBinder service) {
			// mService stays null until this runs and becomes null again on disconnect.
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.plant(new Timber.DebugTree());
		setContentView(R.layout.main);
		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new XmobileWebViewClient(this));
		navigationMenu = findViewById(R.id.navigationMenu);
		for (int i = 1; i <= menu.getSize(); i++) {
			Item item = menu.getItemAtIndex(i);
			String url = addLoginParamatersToUrl(ServerConnection.serverUrl + item.getUrl());
			Button button = new Button(this);
			button.setText(item.getTitle());
			button.setOnClickListener(v -> {
				// The flag is set before loading so the request it starts can see it.
				showLoadingIndicatorWithoutDelayOnNextRequest = true;
				webView.loadUrl(url);
			});
			navigationMenu.addView(button);
			// Only the first item, Home, is loaded at start.
			if (i == 1)
				webView.loadUrl(url);
		}
		// setPackage makes the intent explicit, which bindService requires on newer Android
		// versions.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				inAppHelper, BIND_AUTO_CREATE);
	}

	public String addLoginParamatersToUrl(String url) {
		// Uses "&" when a query already exists: "/a?b" becomes "/a?b&deviceId=d", and "/home"
		// becomes "/home?deviceId=d".
		return url + (url.contains("?") ? "&" : "?") + "deviceId="
				+ Secure.getString(getContentResolver(), Secure.ANDROID_ID);
	}

	public void launchPurchaseFlow(String sku) {
		try {
			// Any failure, including an unbound service (null mService), a bundle without
			// BUY_INTENT (null buyIntent) or a remote error, lands in the catch and shows a toast.
			PendingIntent buyIntent = inAppHelper.mService.getBuyIntent(3, getPackageName(), sku, "inapp", "").getParcelable("BUY_INTENT");
			startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
		}
	}

	public void showNotConnectedDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.not_connected).setPositiveButton(android.R.string.ok, null).show();
	}

	public void setSelectedMenuItemIndex(int index) {
		selectedMenuItemIndex = index;
	}

	public void updateNavigationMenu() {
		// Selects only the child whose one-based position equals selectedMenuItemIndex, so
		// setSelectedMenuItemIndex must come first; the children must be the buttons added in
		// onCreate, in order.
		for (int i = 1; i <= menu.getSize(); i++)
			navigationMenu.getChildAt(i - 1).setSelected(i == selectedMenuItemIndex);
	}
}
