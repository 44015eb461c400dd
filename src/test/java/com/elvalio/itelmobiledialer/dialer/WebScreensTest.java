package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebScreensTest.PostingWebView.class)
public class WebScreensTest {
    @Rule
    public AccountRule rule = new AccountRule();

    /** Keeps what the app POSTs. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl, postedBody;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            postedUrl = url;
            postedBody = new String(body, StandardCharsets.UTF_8);
        }
    }

    private PostingWebView web(Host host) {
        return (PostingWebView) shadowOf((WebView) host.find("webView1"));
    }

    @Test
    public void webScreensPostTheAccountToTheBillingPages() {
        String billing = SIPProvider.getStunInfo().billingUrl;
        Host host = rule.host.start(new Intent(rule.app, RechargeOptionMoreActivity.class));
        host.tap("recharge_cashu_button");
        assertEquals(billing + "rechargecard/RechargeAccount.jsp", web(host).postedUrl);
        assertEquals("username=alice&password=secret", web(host).postedBody);
        host.back(); // the loading dialog, then the screen
        host.back();
        host.find("recharge_online_button").performClick();
        Intent browser = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(Uri.parse("https://recharge.example/buy-credits/?account=alice"), browser.getData());

        host.start(new Intent(rule.app, RechargeWEBActivity.class));
        assertEquals(billing + "rechargecard/balanceTransfer.jsp", web(host).postedUrl);
        host.start(new Intent(rule.app, RechargeReportWEBActivity.class));
        assertEquals(billing + "payment/paymentView.jsp", web(host).postedUrl);
        assertTrue(host.texts().contains(rule.app.getString(R.string.menu_reports)));
        host.start(new Intent(rule.app, RechargeOnlineActivity.class));
        assertEquals("https://recharge.example/buy-credits/?account=alice", web(host).getLastLoadedUrl());

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WebViewFragment.newInstance("transfercredit")).commitNow();
        String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadData().data;
        assertTrue(page.contains("action=\"" + billing + "rechargecard/balanceTransfer.jsp\""));
    }
}
