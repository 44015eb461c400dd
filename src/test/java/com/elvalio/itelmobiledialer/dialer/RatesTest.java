/*
 * Checks the rate screens against the billing answers served through the StandInRule. The first
 * two tests type into the country search of RateListActivity and tap a row, reading the country
 * name and dialling code from the started RateDetailsActivity intent. The others open
 * RateDetailsActivity directly through the details helper. The helper polls while the progress
 * dialog shows, then the test reads the voice-rate list, or the no-rate or no-network view.
 * Billing replies are overridden per test with servers.billing.on, and one test points billingUrl
 * at a closed port.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    @Rule
    public StandInRule standIns = new StandInRule();

    @Test
    public void typingAPrefixFindsTheCountryAndATapOpensItsRates() {
        RateListActivity list = Robolectric.buildActivity(RateListActivity.class).setup().get();
        ((EditText) list.findViewById(R.id.country_search_edittext)).setText("bang");
        ListView countries = list.findViewById(R.id.country_list);
        assertEquals(1, countries.getAdapter().getCount());
        View row = countries.getAdapter().getView(0, null, countries);
        assertEquals("Bangladesh", ((TextView) row.findViewById(R.id.country_name_textview)).getText().toString());
        // The row shows the code with a plus, +880, while the intent extra below carries it bare
        // as 880.
        assertEquals("+880", ((TextView) row.findViewById(R.id.country_code_textview)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.country_flag_imageview)).getDrawable());
        countries.performItemClick(row, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RateDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bangladesh", next.getStringExtra("countryName"));
        assertEquals("880", next.getStringExtra("countryCode"));
        // onBack is called with a null view, so the handler must not depend on its argument.
        list.onBack(null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void anIslandOfTheNorthAmericanPlanIsDialledWithOneAndItsAreaCode() {
        RateListActivity list = Robolectric.buildActivity(RateListActivity.class).setup().get();
        ListView countries = list.findViewById(R.id.country_list);
        // Each island is expected to carry 1 followed by its three-digit area code, for example
        // Anguilla gives 1264, not a shared 1.
        String[][] islands = {{"Anguilla", "1264"}, {"Saint Kitts And Nevis", "1869"}, {"Saint Lucia", "1758"},
                {"Turks And Caicos Islands", "1649"}};
        for (String[] island : islands) {
            ((EditText) list.findViewById(R.id.country_search_edittext)).setText(island[0]);
            // The row view is passed as null; only position 0 of the filtered list is used to pick
            // the country.
            countries.performItemClick(null, 0, 0);
            assertEquals(island[1], shadowOf(list).getNextStartedActivity().getStringExtra("countryCode"));
        }
    }

    @Test
    public void detailsShowOneRowPerServiceType() throws Exception {
        RateDetailsActivity details = details("Bangladesh", "880");
        assertNotNull(((ImageView) details.findViewById(R.id.country_flag_imageview)).getDrawable());
        // Bangladesh gets two rows, one per service type; the second, index 1, is Mobile at
        // 0.0250.
        assertEquals(2, ((ListView) details.findViewById(R.id.voice_rates)).getAdapter().getCount());
        assertEquals("Mobile", details.vrateList.get(1).get("ServiceType"));
        assertEquals("0.0250", details.vrateList.get(1).get("Rate"));
    }

    @Test
    public void aRowWithExtraFieldsKeepsItsFirstThree() throws Exception {
        // The reply carries four comma-separated fields; the assertion expects the third, 0.0500,
        // as the rate, so the trailing EUR is dropped.
        standIns.servers.billing.on("api/checkRate.jsp", params -> "7,Mobile,0.0500,EUR");
        assertEquals("0.0500", details("Russia", "7").vrateList.get(0).get("Rate"));
    }

    @Test
    public void aCountryWithoutRatesShowsNoRateFound() throws Exception {
        // Chad gets no rows from the default billing answers, so the empty-result view is shown.
        assertEquals(View.VISIBLE, details("Chad", "235").findViewById(R.id.no_rate_found).getVisibility());
    }

    @Test
    public void withTheServerDownTheNoNetViewShows() throws Exception {
        // Binding port 0 and closing the socket leaves a local port with no listener, so the rate
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            SIPProvider.getStunInfo().billingUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/billing/";
        }
        assertEquals(View.VISIBLE, details("Chad", "235").findViewById(R.id.no_net_text).getVisibility());
    }

    @Test
    public void leavingWhileTheRatesLoadClosesTheProgressDialog() {
        CountDownLatch left = new CountDownLatch(1);
        // The handler blocks the billing reply for up to 10 s, or until left is counted down, and
        // returns an empty body either way. This keeps the request in flight while the activity is
        // destroyed.
        standIns.servers.billing.on("api/checkRate.jsp", params -> left.await(10, TimeUnit.SECONDS) ? "" : "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateDetailsActivity.class)
                .putExtra("countryName", "Chad").putExtra("countryCode", "235");
        // setup and destroy run back to back, so the screen is gone before any rate answer
        // arrives.
        RateDetailsActivity details = Robolectric.buildActivity(RateDetailsActivity.class, intent).setup().destroy().get();
        left.countDown();
        // Once the blocked reply is released the progress dialog must not be left showing on the
        // destroyed activity.
        assertFalse(details.progressBar.isShowing());
    }

    private static RateDetailsActivity details(String country, String code) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateDetailsActivity.class)
                .putExtra("countryName", country).putExtra("countryCode", code);
        RateDetailsActivity details = Robolectric.buildActivity(RateDetailsActivity.class, intent).setup().get();
        // The loop waits up to 100 rounds of 100 ms, about 10 s, for the progress dialog to close.
        // Each round runs queued main-looper work so the loaded result is applied. It returns even
        // if the dialog is still up.
        for (int i = 0; i < 100 && details.progressBar.isShowing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return details;
    }
}
