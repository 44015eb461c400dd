/*
 * Shows a fixed news page in a WebView with a progress bar. MyWebChromeClient feeds each
 * load-progress value into the bar through setValue and hides the bar at 100. The back key steps
 * back through the page history, and only when none is left does it leave through switchToDialPad.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.senatel.bbcall.R;

public class SMSWebActivity extends Activity
{
	private WebView mView;
	private ProgressBar progress;
	/**
	 * The page is loaded once in onCreate; after that, links follow the default WebViewClient
	 * inside this view.
	 */
	private String url = "http://www.dialer.example/news.html";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_sms_web_view);

		progress = (ProgressBar) findViewById(R.id.progressBar);
		// Matches WebChromeClient's progress scale of 0 to 100, so newProgress can be set on the
		// bar as it is.
		progress.setMax(100);

		mView = (WebView) findViewById(R.id.sms_web_page);
		mView.getSettings().setJavaScriptEnabled(true);
		mView.getSettings().setLoadsImagesAutomatically(true);
		mView.getSettings().setBuiltInZoomControls(true);

		mView.loadUrl(url);

		mView.setWebViewClient(new WebViewClient());
		mView.setWebChromeClient(new MyWebChromeClient());
		progress.setProgress(0);
	}
	public void setValue(int progress)
	{
		this.progress.setProgress(progress);
	}
	// Go back in the page history before leaving the screen
	@Override
	public void onBackPressed()
	{
		if(mView.canGoBack())
		{
			mView.goBack();
		}
		else
		{
			// With no history left, control goes to the parent RootActivity, or the screen
			// finishes when there is no parent.
			switchToDialPad();
		}
	}
	public void switchToDialPad()
	{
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
	private class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// The bar is shown again on every update, so a later page load brings back a bar an
			// earlier load had hidden.
			progress.setVisibility(View.VISIBLE);
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
			SMSWebActivity.this.setProgressBarIndeterminateVisibility(true);
			// Hide the bar once the page has finished loading
			if(newProgress == 100)
			{
				progress.setVisibility(View.GONE);
			}
		}
	}
}
