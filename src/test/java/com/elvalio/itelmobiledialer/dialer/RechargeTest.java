package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.dialer.AccountRule.is;
import static com.elvalio.itelmobiledialer.dialer.AccountRule.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AccountApi;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    @Rule
    public AccountRule rule = new AccountRule();

    private boolean says(Host host, int text) {
        return host.texts().stream().anyMatch(t -> t.contains(rule.app.getString(text)));
    }

    @Test
    public void voucherCreditsOnceAndAUsedCardGetsTheCardError() throws Exception {
        AccountApi.createVoucher("7001", "5");
        Host host = rule.host.start(new Intent(rule.app, RechargeOptionActivity.class));
        host.tap("recharge_cashu_button");
        host.tap("confirm");
        assertEquals(rule.app.getString(R.string.fill_out_all_info), ShadowToast.getTextOfLatestToast());
        host.type("cardNumber", "7001");
        host.tap("confirm");
        until(host, () -> says(host, R.string.recharge_success));
        assertTrue(is(rule.alice, "15"));
        host.tap("button1");
        host.tap("confirm");
        until(host, () -> says(host, R.string.invalid_serial));
        assertTrue(is(rule.alice, "15"));
    }

    @Test
    public void transferMovesCreditErrorsKeepItAndHistoryListsNewestFirst() throws Exception {
        Host host = rule.host.start(new Intent(rule.app, TransferCreditActivity.class));
        TransferCreditActivity transfer = (TransferCreditActivity) host.top();
        transfer.onContactClick(null);
        Intent pick = shadowOf(transfer).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("for_number_pickup", false));
        shadowOf(transfer).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", "bob"));
        host.type("amount", "2.5");
        host.tap("send_button");
        until(host, () -> says(host, R.string.balance_transfer_success));
        assertTrue(is(rule.alice, "7.5") && is(rule.bob, "3.5"));
        assertEquals("", ((TextView) host.find("target_pin")).getText().toString());
        host.tap("button1");

        host.start(new Intent(rule.app, RechargeShareCreditActivity.class));
        String[][] tries = {{"bob", "1", "wrong"}, {"carol", "1", "secret"}, {"bob", "-1", "secret"}, {"bob", "1", "secret"}};
        int[] replies = {R.string.recharge_invalid_password, R.string.invalid_user, R.string.invalid_param, R.string.balance_transfer_success};
        for (int i = 0; i < tries.length; i++) {
            host.type("pin", tries[i][0]);
            host.type("amount", tries[i][1]);
            host.type("pass", tries[i][2]);
            host.tap("confirm");
            int reply = replies[i];
            until(host, () -> says(host, reply));
            host.tap("button1");
        }
        assertTrue(is(rule.alice, "6.5") && is(rule.bob, "4.5"));
        host.back();

        transfer.onHistoryClick(null);
        host.settle();
        until(host, () -> host.texts().contains("-2.5 USD"));
        List<String> texts = host.texts();
        assertTrue(texts.indexOf("TODAY") < texts.indexOf("-1.0 USD") && texts.indexOf("-1.0 USD") < texts.indexOf("-2.5 USD"));
        assertTrue(texts.contains("bob"));
    }

    @Test
    public void historyWithoutTransactionsShowsTheEmptyView() throws Exception {
        Host host = rule.host.start(new Intent(rule.app, RechargeReportActivity.class));
        until(host, () -> host.find("noDataAvailable").getVisibility() == View.VISIBLE);
        assertEquals(0, ((android.widget.ListView) host.find("list")).getCount());
    }
}
