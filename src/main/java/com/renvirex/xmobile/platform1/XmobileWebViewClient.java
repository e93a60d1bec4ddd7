/*
 * Routes the WebView's navigation, authentication, error and page-load events to the hosting
 * activity. Intercepted URLs either open other apps, start a purchase, or are reloaded in place
 * with login parameters added. Page start launches a task that shows the progress bar, at once or
 * after a delay, and page finish cancels it. Page finish also marks the matching menu item, and on
 * shop pages injects store prices through JavaScript.
 */
package com.renvirex.xmobile.platform1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class XmobileWebViewClient extends WebViewClient {

	/**
	 * The Context in which the WebView is running.
	 */
	private XmobileActivity context;
	
	/**
	 * The ProgressBar for the loading indication.
	 */
	private ProgressBar progressBar;
	
	/**
	 * Stores if the loading indicator task is currently running.
	 */
	private boolean loadingIndicatorTaskRunning = false;
	
	/**
	 * A handle to the task that displays the loading indicator.
	 */
	private AsyncTask<Integer, Void, Void> loadingIndicatorTask;
	
	/**
	 * Creates a new instance of the WebViewClient.
	 * 
	 * @param context The Activity in which the Client is running.
	 */
	public XmobileWebViewClient(XmobileActivity context) {
		this.context = context;
		// The activity must have set its content view before this client is built, or the progress
		// bar lookup finds nothing.
		this.progressBar = context.findViewById(R.id.loadingProgress);
	}
	
	/**
	 * @see android.webkit.WebViewClient#onReceivedHttpAuthRequest(android.webkit.WebView, android.webkit.HttpAuthHandler, java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Credentials are sent only when the challenging host equals the configured server's host;
		// every other challenge is cancelled.
		if (ServerConnection.authNeeded() && host.equals(Uri.parse(ServerConnection.serverUrl).getHost())) {
			handler.proceed(ServerConnection.getAuthUser(), ServerConnection.getAuthPass());
		} else {
			handler.cancel();
		}
	}

	/**
	 * Handle URL requests ourself and not with the help of the users browser.
	 */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null)
        	return true;

    	if (url.startsWith("market://")) {
    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    		return true;
    	}
    	if (url.startsWith("external://")) {
    		url = url.split("://")[1];
    		url = "https://redirector.example?url="+Uri.encode(url);
    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    		return true;
    	}
    	if (url.contains("payment/buyItem")) {
    		// Takes the value after the first '?' and then the first '=', so
    		// "payment/buyItem?alias=gold" buys "gold".
    		String paramString= url.split("\\?")[1];
    		String itemAlias= paramString.split("=")[1];
    		Timber.i("Purchase item: %s", itemAlias);
    		context.launchPurchaseFlow(itemAlias);
    		return true;
    	}

		if (url.contains("payment/buyOffer")) {
			return true;
		}
    	
    	// Any navigation not flagged as a back-button action resets the activity's back counter to
    	// 1.
    	if (!url.contains("isBackButton")) {
    		context.backButtonCounter = 1;
    	}
    	// Returning true after loading here stops the WebView from also loading the unmodified
    	// URL.
    	view.loadUrl(context.addLoginParamatersToUrl(url));
        return true;
    }
    
    /**
     * When an error occured, try to show an error Dialog.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	super.onReceivedError(view, errorCode, description, failingUrl);
    	view.clearView();
    	context.showNotConnectedDialog();
    }

	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// If a task is running, nothing happens. If an immediate indicator was requested, a task
		// starts with 0 and the request is cleared. Otherwise a task starts with 500, so fast
		// loads can finish before the bar shows.
		if(loadingIndicatorTaskRunning || context.showLoadingIndicatorWithoutDelayOnNextRequest){
			if(!loadingIndicatorTaskRunning) {
				loadingIndicatorTask = new AsyncDisplayProgressDialogAfterGivenDuration(progressBar).execute(0);
				loadingIndicatorTaskRunning = true;
				context.showLoadingIndicatorWithoutDelayOnNextRequest = false;
			}
		} else {
			loadingIndicatorTask = new AsyncDisplayProgressDialogAfterGivenDuration(progressBar).execute(500);
			loadingIndicatorTaskRunning = true;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Clearing the flag lets the next page start launch a fresh indicator task.
		loadingIndicatorTaskRunning = false;
		super.onPageFinished(view, url);
		if(loadingIndicatorTask!= null) {
			loadingIndicatorTask.cancel(true);
		}
		if (url != null) {
			// Defaults to the last index; the loop then overwrites it with every item whose URL
			// the page contains, so the last match wins.
			context.setSelectedMenuItemIndex(context.menu.getSize());
			for (int i = 1; i <= context.menu.getSize(); i++) {
				if (url.contains(context.menu.getItemAtIndex(i).getUrl())) {
					context.setSelectedMenuItemIndex(i);
				}
			}
			context.updateNavigationMenu();

            if (url.contains("/shop")) {
                if(context.inAppHelper.mService != null) {
					ArrayList<String> skuList = new ArrayList<String> ();
					skuList.add("com.evilgrog.mobilemiddleages.60premium");
					skuList.add("com.evilgrog.mobilemiddleages.140premium");
					skuList.add("com.evilgrog.mobilemiddleages.300premium");
					skuList.add("com.evilgrog.mobilemiddleages.800premium");
					skuList.add("com.evilgrog.mobilemiddleages.1700premium");
					skuList.add("com.evilgrog.mobilemiddleages.60premium_discounted_25");
					skuList.add("com.evilgrog.mobilemiddleages.140premium_discounted_25");
					skuList.add("com.evilgrog.mobilemiddleages.300premium_discounted_25");
					skuList.add("com.evilgrog.mobilemiddleages.800premium_discounted_25");
					skuList.add("com.evilgrog.mobilemiddleages.1700premium_discounted_25");
					skuList.add("com.evilgrog.mobilemiddleages.60premium_first_payer");
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails;
					try {
						skuDetails = context.inAppHelper.mService.getSkuDetails(3,
								context.getPackageName(), "inapp", querySkus);
						// Each returned detail sets the text of the element with id "price-" plus
						// its product id. With no details, the script changes nothing.
						String javascriptCode = "var node = '';";
						if (skuDetails != null) {
							ArrayList<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
							
							if(skuDetailsJsonList != null) {
								for (String thisSkuDetailsJson : skuDetailsJsonList) {
									JSONObject object = new JSONObject(thisSkuDetailsJson);
									javascriptCode += "node = document.getElementById('price-" + escapeJsString(object.getString("productId")) +
											"'); if(node != null && node != '') { node.textContent = '"
											+ escapeJsString(object.getString("price")) + "';};";
								}
							}
						}
						view.loadUrl("javascript:(function() {" +javascriptCode + "})()");
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJsString(String value) {
		// Backslashes are doubled before quotes are escaped, so "it's" becomes "it\'s" without
		// re-escaping the added backslash.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
