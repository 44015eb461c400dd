package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.AccountRule.is;
import static com.elvalio.itelmobiledialer.dialer.AccountRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    @Rule
    public AccountRule rule = new AccountRule();

    @Test
    public void amountsAreListedATapStaysUnpaidAndAPaidPurchaseCreditsOnce() throws Exception {
        Host host = rule.host.start(new Intent(rule.app, InAppPurchaseActivity.class));
        ListView list = (ListView) host.find("listView");
        until(host, () -> list.getCount() == 3);
        assertTrue(host.texts().containsAll(List.of("$4.99", "$5 Credits", "$19.99", "$20 Credits")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitFor(300);
        assertTrue(is(rule.alice, "10"));

        // The test plays the store: a signed, paid purchase of credit_5, then its consumption.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        InAppPurchaseActivity screen = (InAppPurchaseActivity) host.top();
        screen.billingDataSource.setBase64EncodedPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.senatel.bbcall\",\"productId\":\"credit_5\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"purchaseTime\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        Purchase paid = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        Purchase forged = new Purchase(json.replace("token-1", "token-2"), paid.getSignature());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        screen.billingDataSource.onPurchasesUpdated(ok, List.of(paid, forged));
        screen.billingDataSource.onConsumeResponse(ok, "token-2");
        screen.billingDataSource.onConsumeResponse(ok, "token-1");
        until(host, () -> is(rule.alice, "15"));
        host.waitFor(300);
        assertEquals(rule.app.getString(R.string.recharge_success), ShadowToast.getTextOfLatestToast());
        assertFalse(DataHelper.getInstance(rule.app).hasPendingPurchase());

        screen.billingDataSource.onPurchasesUpdated(ok, List.of(paid));
        screen.billingDataSource.onConsumeResponse(ok, "token-1");
        until(host, () -> rule.app.getString(R.string.recharge_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(is(rule.alice, "15"));
    }
}
