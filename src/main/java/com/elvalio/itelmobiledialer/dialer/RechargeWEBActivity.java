/*
 * Opens one of two billing pages in a WebView. The "online_payment" intent extra picks
 * rechargecard/RechargeAccount.jsp when true, or rechargecard/balanceTransfer.jsp otherwise, and
 * the title changes to match. The saved username and password are URL-encoded by formData and
 * POSTed to the chosen page. A progress dialog covers loading until MyWebViewClient sees a page
 * finish, navigation stays in the WebView, and all cookies are removed on pause.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RechargeWEBActivity extends Activity
{
	private WebView mWebView;
	private SharedPreferences preferences;
	private ProgressDialog pD;
	private TextView title;

	Button back;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The bar-background flag is added and translucency cleared before setStatusBarColor;
		// without them the colour set on the next line does not show.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

		setContentView(R.layout.recharge_web_activity);

		
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		String user = preferences.getString("username", "");
		String password = preferences.getString("password", "");

		title = (TextView) findViewById(R.id.page_title);
		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		showProgressDialog();

		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);


		Intent intent = getIntent();
		// The extra defaults to false, so an intent without it opens the balance transfer page.
		boolean onlinePayment = intent.getBooleanExtra("online_payment", false);

		if (onlinePayment)
		{
			title.setText(this.getString(R.string.recharge_cashu));
			mWebView.postUrl(SIPProvider.getStunInfo().billingUrl.toString()+"rechargecard/RechargeAccount.jsp", formData(user, password));
		}
		else
		{
			title.setText(this.getString(R.string.menu_transfer_credit));
			mWebView.postUrl(SIPProvider.getStunInfo().billingUrl.toString()+"rechargecard/balanceTransfer.jsp", formData(user, password));
		}

	}

	/**
	 * User "a b" and password "p&q" give the body "username=a+b&password=p%26q". The catch only
	 * rewraps the checked exception, since Java always supports UTF-8.
	 */
	private static byte[] formData(String user, String password)
	{
		try
		{
			return ("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void showProgressDialog()
	{
		// The dialog is cancelable, so the user can close it while a slow page loads.
		// hideProgressDialog still dismisses it later and then clears the reference.
		pD = ProgressDialog.show(this, "", "Loading..", true);
		pD.setCancelable(true);
	}
	private void hideProgressDialog()
	{
		if (pD != null)
		{
			pD.dismiss();
			pD = null;
		}
	}

	public void onBack(View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading here and returning true keeps every link inside this WebView rather than
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			hideProgressDialog();
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clears the login cookies whenever the screen is paused.
		CookieManager.getInstance().removeAllCookie();
	}
	public void switchToDialPad()
	{
		// Any parent must be a RootActivity for the cast; with no parent the screen finishes.
		RootActivity parent = (RootActivity) getParent();
		if(parent != null)
		{
			parent.switchToDialPad();
		}
		else
		{
			super.finish();
		}
	}
}
