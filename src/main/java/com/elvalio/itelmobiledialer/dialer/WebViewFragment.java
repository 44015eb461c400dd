/*
 * Shows a billing page in a WebView by loading a small HTML page whose hidden form posts the
 * stored username and password on load. The page posted to is chosen by the "link" argument that
 * newInstance places in the fragment's arguments. onCreateView reads that argument and the
 * credentials from the "MobileDialer" preferences, builds the HTML, and loads it. MyBrowser keeps
 * any link followed afterwards inside the same WebView.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

public class WebViewFragment extends Fragment {
	private WebView browser;
	public SharedPreferences preferences;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.activity_webview, container, false);

	browser = (WebView) view.findViewById(R.id.webView1);
	browser.setWebViewClient(new MyBrowser());
	Log.i("webview-test", "in webview");
	
	preferences = getActivity().getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	
	String username = preferences.getString("username", "");
	String password = preferences.getString("password", "");
	// "transfercredit" posts to balanceTransfer.jsp and "reports" to paymentView.jsp, both under
	// the STUN info's billing URL.
	String type = this.getArguments().getString("link");
	String html1;
	String html;
	if(type.compareTo("transfercredit") == 0){
		html1 = "<html>\n"
				+ "<body \n"
				+ "onLoad=\"document.createElement('form').submit.call(document.getElementById('myForm'))\">\n"
				+ "<form name=\"myForm\" id=\"myForm\" method=\"POST\" action=\""+SIPProvider.getStunInfo().billingUrl+"rechargecard/balanceTransfer.jsp"+"\" >\n";
	}else if(type.compareTo("reports") == 0){
		
		html1 = "<html>\n"
    			+ "<body \n"
    			+ "onLoad=\"document.createElement('form').submit.call(document.getElementById('myForm'))\">\n"
    			+ "<form name=\"myForm\" id=\"myForm\" method=\"POST\" action=\""+SIPProvider.getStunInfo().billingUrl+"payment/paymentView.jsp"+"\" >\n";
	}else{
		html1 = "<html>\n"
    			+ "<body \n"
    			+ "onLoad=\"document.createElement('form').submit.call(document.getElementById('myForm'))\">\n";
	}
	String html2 = html1 + "<input type=\"hidden\" name=\"mailPassword\" value=\"0\" />\n";
    String html3 = html2 + "<input type=\"hidden\" name=\"loginURL\" value=\""+"http://pin.example/billing/\"/>\n";
    // htmlEncode escapes quotes and angle brackets so the stored values cannot end the value
    // attribute early.
    String html4 = html3 + "<input type=\"hidden\" name=\"username\" id=\"username\" value=\""+TextUtils.htmlEncode(username)+"\"/>\n";
    String html5 = html4 + "<input type=\"hidden\" name=\"password\" id=\"password\" value=\""+TextUtils.htmlEncode(password)+"\" />\n";
    String html6 = html5 + "<input type=hidden name=\"submit\" id=\"submit\" value=\"Continue\"/>\n";
    String html7 = html6 + "</form>\n";
    String html8 = html7 + "</body>\n";
    String html9 = html8 + "</html>";
    html = html9;
    browser.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // JavaScript must be enabled for the onLoad handler that submits the form.
    browser.getSettings().setJavaScriptEnabled(true);
    browser.getSettings().setDomStorageEnabled(true);
    browser.getSettings().setUseWideViewPort(true);
    browser.getSettings().setLoadWithOverviewMode(true);
    browser.getSettings().setBuiltInZoomControls(true);
	return view;
	
    }
	
	
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
	/** link: "transfercredit" or "reports". */
	public static WebViewFragment newInstance(String link) {
		WebViewFragment wvf = new WebViewFragment();
		// Passing link through the arguments bundle lets it survive when the system re-creates the
		// fragment.
		Bundle args = new Bundle();
		args.putString("link", link);
		wvf.setArguments(args);
		Log.i("webview-test", "WebView Created");
	    return wvf;
	}
	
	public void onBackPressed(){
		// Fragment has no onBackPressed of its own, so this no-op runs only when a caller invokes
		// it directly.
		return;
	}
}
