/*
 * Walks the recharge flows end to end through the Host helper: vouchers, credit transfer, credit
 * sharing, transfer history, in-app purchases and the billing web pages. AccountRule provides the
 * app, the host and the alice and bob accounts. Its is checks a balance on the server, and until
 * polls the host until a condition holds. Each test starts screens on the host, types and taps by
 * view name, then waits for a reply text or a toast. Balances are checked after each step: alice
 * starts at 10 and bob at 1, as the expected totals show.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.AccountRule.is;
import static com.elvalio.itelmobiledialer.dialer.AccountRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import standin.AccountApi;
import start.Host;
import start.ShadowWebPage;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    @Rule
    public AccountRule rule = new AccountRule();

    /**
     * True when any text on the host's screen contains the resource string, so a reply matches
     * even inside a longer message.
     */
    private boolean says(Host host, int text) {
        return host.texts().stream().anyMatch(t -> t.contains(rule.app.getString(text)));
    }

    @Test
    public void voucherCreditsOnceAndAUsedCardGetsTheCardError() throws Exception {
        // Voucher 7001 is worth 5, so a good recharge takes alice from 10 to 15.
        AccountApi.createVoucher("7001", "5");
        Host host = rule.host.start(new Intent(rule.app, RechargeOptionActivity.class));
        host.tap("recharge_cashu_button");
        // Confirming with an empty card field gets the fill-out toast straight away, with no
        // server call.
        host.tap("confirm");
        assertEquals(rule.app.getString(R.string.fill_out_all_info), ShadowToast.getTextOfLatestToast());
        host.type("cardNumber", "7001");
        host.tap("confirm");
        until(host, () -> says(host, R.string.recharge_success));
        assertTrue(is(rule.alice, "15"));
        // After the success reply is closed with button1, confirming again reuses the typed card
        // number 7001. The card is already used, so the invalid-serial reply comes back and the
        // balance stays 15.
        host.tap("button1");
        host.tap("confirm");
        until(host, () -> says(host, R.string.invalid_serial));
        assertTrue(is(rule.alice, "15"));
    }

    @Test
    public void transferMovesCreditErrorsKeepItAndHistoryListsNewestFirst() throws Exception {
        Host host = rule.host.start(new Intent(rule.app, TransferCreditActivity.class));
        TransferCreditActivity transfer = (TransferCreditActivity) host.top();
        // The contact click starts a picker for result; the reply below returns bob as the chosen
        // number through the result extra.
        transfer.onContactClick(null);
        Intent pick = shadowOf(transfer).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("for_number_pickup", false));
        shadowOf(transfer).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", "bob"));
        host.type("amount", "2.5");
        host.tap("send_button");
        until(host, () -> says(host, R.string.balance_transfer_success));
        // 2.5 moves from alice to bob: 10 - 2.5 = 7.5 and 1 + 2.5 = 3.5.
        assertTrue(is(rule.alice, "7.5") && is(rule.bob, "3.5"));
        // A successful transfer clears the target field.
        assertEquals("", ((TextView) host.find("target_pin")).getText().toString());
        host.tap("button1");

        host.start(new Intent(rule.app, RechargeShareCreditActivity.class));
        // Each row is pin, amount, password. In order they give a wrong password, an unknown user
        // carol, a negative amount, and one valid transfer. Each row is paired with the reply at
        // the same index in replies.
        String[][] tries = {{"bob", "1", "wrong"}, {"carol", "1", "secret"}, {"bob", "-1", "secret"}, {"bob", "1", "secret"}};
        int[] replies = {R.string.recharge_invalid_password, R.string.invalid_user, R.string.invalid_param, R.string.balance_transfer_success};
        for (int i = 0; i < tries.length; i++) {
            host.type("pin", tries[i][0]);
            host.type("amount", tries[i][1]);
            host.type("pass", tries[i][2]);
            host.tap("confirm");
            // The reply is copied into a local so the lambda captures a value fixed for this
            // round.
            int reply = replies[i];
            until(host, () -> says(host, reply));
            host.tap("button1");
        }
        // Only the last try moves credit, 1 from alice to bob: 7.5 - 1 = 6.5 and 3.5 + 1 = 4.5.
        assertTrue(is(rule.alice, "6.5") && is(rule.bob, "4.5"));
        host.back();

        // The earlier transfer activity is still held in transfer, and history is opened from it
        // after leaving the share screen.
        transfer.onHistoryClick(null);
        host.settle();
        until(host, () -> host.texts().contains("-2.5 USD"));
        List<String> texts = host.texts();
        // Newest first: the TODAY header comes first, then the later 1.0 transfer, then the
        // earlier 2.5 transfer.
        assertTrue(texts.indexOf("TODAY") < texts.indexOf("-1.0 USD") && texts.indexOf("-1.0 USD") < texts.indexOf("-2.5 USD"));
        assertTrue(texts.contains("bob"));
    }

    @Test
    public void historyWithoutTransactionsShowsTheEmptyView() throws Exception {
        Host host = rule.host.start(new Intent(rule.app, RechargeReportActivity.class));
        // With no transactions the empty view turns visible and the list holds no rows.
        until(host, () -> host.find("noDataAvailable").getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) host.find("list")).getCount());
    }

    @Test
    public void amountsAreListedATapStaysUnpaidAndAPaidPurchaseCreditsOnce() throws Exception {
        Host host = rule.host.start(new Intent(rule.app, InAppPurchaseActivity.class));
        ListView list = (ListView) host.find("listView");
        // Three rows are awaited; the listed prices and credit names show the product details as
        // loaded.
        until(host, () -> list.getCount() == 3);
        assertTrue(host.texts().containsAll(List.of("$4.99", "$5 Credits", "$19.99", "$20 Credits")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitFor(300);
        // Tapping a product only opens the purchase; until the store reports it paid, the balance
        // stays at 10.
        assertTrue(is(rule.alice, "10"));

        // The test plays the store: a signed, paid purchase of credit_5, then its consumption.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        InAppPurchaseActivity screen = (InAppPurchaseActivity) host.top();
        // The data source is given the generated public key, so the signature made with the
        // private key below verifies.
        screen.billingDataSource.setBase64EncodedPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        String json = "{\"productId\":\"credit_5\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        Purchase paid = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        // forged carries token-2 but reuses the signature made over the token-1 text, so that
        // signature does not match its data.
        Purchase forged = new Purchase(json.replace("token-1", "token-2"), paid.getSignature());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        screen.billingDataSource.onPurchasesUpdated(ok, List.of(paid, forged));
        // Consume answers come for both tokens, token-2 first. Alice must end at 15 exactly, so
        // the paid purchase credits 5 once and the forged one credits nothing.
        screen.billingDataSource.onConsumeResponse(ok, "token-2");
        screen.billingDataSource.onConsumeResponse(ok, "token-1");
        until(host, () -> is(rule.alice, "15") && rule.app.getString(R.string.recharge_success).equals(ShadowToast.getTextOfLatestToast()));
        // The extra wait lets any second crediting happen before the toast and pending state are
        // checked.
        host.waitFor(300);
        assertEquals(rule.app.getString(R.string.recharge_success), ShadowToast.getTextOfLatestToast());
        // Once the paid purchase is consumed and credited, none is left pending in the local
        // store.
        assertFalse(DataHelper.getInstance(rule.app).hasPendingPurchase());

        // Replaying the same paid purchase and consumption gets the failure toast, and the balance
        // stays at 15.
        screen.billingDataSource.onPurchasesUpdated(ok, List.of(paid));
        screen.billingDataSource.onConsumeResponse(ok, "token-1");
        until(host, () -> rule.app.getString(R.string.recharge_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(is(rule.alice, "15"));
    }

    private ShadowWebPage web(Host host) {
        // The web view's shadow records the last page it was asked to load, as a method, URL and
        // body in the page field.
        return Shadow.extract(host.find("webView1"));
    }

    @Test
    public void webScreensPostTheAccountToTheBillingPages() {
        String billing = SIPProvider.getStunInfo().billingUrl;
        Host host = rule.host.start(new Intent(rule.app, RechargeOptionMoreActivity.class));
        host.tap("recharge_cashu_button");
        // The recharge page is posted to the billing URL with alice's username and password as the
        // form body.
        assertEquals("POST " + billing + "rechargecard/RechargeAccount.jsp username=alice&password=secret", web(host).page);
        host.start(new Intent(rule.app, RechargeWEBActivity.class));
        assertTrue(web(host).page.startsWith("POST " + billing + "rechargecard/balanceTransfer.jsp "));
        host.start(new Intent(rule.app, RechargeReportWEBActivity.class));
        assertTrue(web(host).page.startsWith("POST " + billing + "payment/paymentView.jsp "));
        host.start(new Intent(rule.app, RechargeOnlineActivity.class));
        // The online recharge opens an outside page with the account name in the query instead of
        // posting to billing.
        assertEquals("https://recharge.example/buy-credits/?account=alice", web(host).page);

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so its web view already holds the loaded form
        // when read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WebViewFragment.newInstance("transfercredit")).commitNow();
        String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("action=\"" + billing + "rechargecard/balanceTransfer.jsp\""));
    }
}
