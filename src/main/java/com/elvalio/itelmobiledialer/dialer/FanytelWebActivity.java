/*
 * Shows the user's call history report in a WebView. onCreate posts the stored username and
 * password as a form body to a fixed report page. The custom client keeps every followed link
 * inside the WebView and hides the progress dialog once a page finishes loading. Pausing the
 * activity removes all WebView cookies.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.senatel.bbcall.R;

public class FanytelWebActivity extends Activity {

    private WebView mWebView;
    private ProgressDialog pD;
    Button back;
    private TextView title;
    private SharedPreferences preferences;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_web_activity);

        preferences=getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String username=preferences.getString("username","");
        String password=preferences.getString("password","");
        String url;


        title = (TextView)findViewById(R.id.page_title);
        // The page title is always "History"; no title is read from the intent.
        title.setText("History");

        url = "https://reports.dialer.example/report/home/index.jsp";
        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The dialog is shown before the load starts; hideProgressDialog sets pD to null, so later
        // onPageFinished calls, such as those after redirects, do nothing.
        showProgressDialog();
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // Uri.encode escapes both values into ASCII, so getBytes yields the same form-encoded body
        // whatever the platform's default charset.
        mWebView.postUrl(url, ("username="+Uri.encode(username)+"&password="+Uri.encode(password)).getBytes());


    }

    private void showProgressDialog()
    {
    	pD = ProgressDialog.show(this, "", "Loading..", true);
    	pD.setCancelable(true);
    }

    private void hideProgressDialog()
    {
    	if(pD != null )
    	{
    		pD.dismiss();
    		pD = null;
    	}
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL in the same view and returning true keeps navigation inside this
            // WebView; these follow-up loads are plain GETs, so only the first request carries the
            // credentials.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            hideProgressDialog();
        }
    }

	public void onBack(View view)
	{
		onBackPressed();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every WebView cookie in the app, so cookies set by the report site are cleared
        // each time the activity leaves the foreground.
        cookieManager.removeAllCookie();
    }
    public void switchToDialPad(){
        // getParent is non-null only when this activity is embedded in a parent activity, which is
        // assumed to be RootActivity; otherwise the activity just finishes.
        RootActivity rootActivity = (RootActivity)getParent();
        if(rootActivity!=null)
            rootActivity.switchToDialPad();
        else super.finish();
    }

}
