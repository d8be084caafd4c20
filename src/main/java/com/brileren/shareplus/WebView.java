/*
 * Loads a login page and captures its cookies for AirLauncher. The caller sets the static url and
 * cookieEntryName, and this activity clears stored cookies and loads the page. After each page
 * finishes, the client looks for a cookie with the wanted name. When it is found, the full cookie
 * string goes into the static cookie field and the activity finishes, which wakes the waiting
 * server thread.
 */
package com.brileren.shareplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewClient;

public class WebView extends Activity {

	/**
	 * Set by AirLauncher before the activity starts: the page to load and the name of the cookie
	 * that marks a completed login.
	 */
	public static String url;
	public static String cookieEntryName;
	/**
	 * Holds the whole cookie string once the named cookie appears, and stays null when the user
	 * closes the activity, which AirLauncher reports as CANCEL.
	 */
	public static String cookie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cookie = null;
		setContentView(R.layout.custom_dialog);
		android.webkit.WebView webView = this
				.findViewById(R.id.webView);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing every stored cookie means the named cookie can only come from a login done in
		// this session.
		cookieManager.removeAllCookie();

		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		WebViewClient client = new LoginWebViewClient();
		webView.setWebViewClient(client);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	/**
	 * Finishes without a cookie; AirLauncher's onActivityResult still fires and replies CANCEL.
	 */
	public void closeHandler(View view){
		this.setResult(RESULT_OK, new Intent());
		finish();
	}

	private class LoginWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		/**
		 * Only logs each resource URL and whether cookies exist for it; nothing is stored.
		 */
		@Override
		public void onLoadResource(android.webkit.WebView view, String url) {

			Log.d("tag", "will load " + url);

			CookieManager cookieManager = CookieManager.getInstance();
			String cookieS = cookieManager.getCookie(url);
			Log.d("urlS", url);

			if (cookieS != null) {
				Log.d("cookieS", "cookie present");
			}

		}

		@Override
		public void onPageStarted(android.webkit.WebView view, String url,
				Bitmap favicon) {
			// Only one dialog is kept, so redirects that start several pages do not stack dialogs;
			// onPageFinished clears the field.
			if (progressDialog == null)
				progressDialog = ProgressDialog.show(WebView.this, "",
						"Working. Please wait...");
		}

		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {

			CookieManager cookieManager = CookieManager.getInstance();
			String cookieF = cookieManager.getCookie(url);
			// Script run in the page: it removes the element with id brandModeTD if present,
			// widens the first child of signInTD to 400px and scrolls to the top.
			String hideVerifyByMobileJS = "javascript:(function() { var brandModeTD = document.getElementById('brandModeTD'); if (!brandModeTD) return; brandModeTD.parentNode.removeChild(brandModeTD); document.getElementById('signInTD').childNodes[0].style.width = '400px'; window.scrollTo(0,0);})();";
			view.loadUrl(hideVerifyByMobileJS);

			Log.d("urlF", url);

			if (cookieF != null) {
				// Matches names, not values. With cookieEntryName "sid", "a=1; sid=xyz" splits
				// into "a=1" and " sid=xyz"; the trimmed name "sid" matches, so the whole string
				// "a=1; sid=xyz" is stored and the activity finishes.
				String[] nameValuePairs = cookieF.split(";");
				for(String nameValuePair:nameValuePairs){
					String name = nameValuePair.split("=")[0];
					if(name.trim().equals(cookieEntryName)){
						WebView.cookie = cookieF;
						WebView.this.setResult(RESULT_OK);
						WebView.this.finish();
					}
				}
				Log.d("cookieF", "cookie present");
			}

			// Dismissed on every finished page, including the one that completed the login.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
