/*
 * Loads the online payment page for the stored username inside a WebView with JavaScript, wide
 * viewport and zoom enabled. Every link is kept inside the same view. A progress dialog is opened
 * before loading and dismissed by the client when a page finishes. Cookies are wiped each time the
 * activity pauses.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.senatel.bbcall.R;

public class RechargeOnlineActivity extends Activity {

	Button back;
	private WebView mWebView;
	private SharedPreferences preferences;
	private ProgressDialog pD;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_web_activity);

		// The username is empty if none is stored, and it is appended as the account parameter.
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);
		String username = preferences.getString("username", "");

		TextView title = (TextView) findViewById(R.id.page_title);
		title.setText("Online Payment");

		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		showProgressDialog();
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Allows this WebView to accept cookies from third-party domains the payment page may use.
		CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
		mWebView.loadUrl("https://recharge.example/buy-credits/?account=" + username);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every navigation inside this WebView
			// instead of an external browser.
			view.loadUrl(url);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every finished page. The null check in hideProgressDialog turns later calls
			// into no-ops.
			hideProgressDialog();
		}
	}

	private void showProgressDialog() {
		pD = ProgressDialog.show(this, "", "Loading..", true);

		// Cancelable, so the user can dismiss a slow load with the back key.
		pD.setCancelable(true);

	}

	private void hideProgressDialog() {
		if (pD != null) {
			pD.dismiss();
			pD = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears all cookies in the app's WebView store on every pause.
		CookieManager.getInstance().removeAllCookie();
	}

	public void switchToDialPad() {
		// Inside a RootActivity host it switches to the dial pad. Started on its own, it finishes
		// instead.
		RootActivity parent = (RootActivity) getParent();
		if (parent != null)
			parent.switchToDialPad();
		else
			super.finish();
	}

}
