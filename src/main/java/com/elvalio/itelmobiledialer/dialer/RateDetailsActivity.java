/*
 * Shows the voice rates for one destination country named in the intent extras: onCreate shows the
 * country name, dialing code and flag, then builds a rate query URL from the billing base URL, the
 * saved username and the country name. A loadRates task fetches that URL in the background while a
 * spinner dialog is shown. Back on the main thread it splits the body into rows on "</br>" and
 * into fields on commas, sends rows that mention SMS to srateList and all others to vrateList,
 * keeping only the first row of each service type, and binds vrateList through loadVoiceData. A
 * failed fetch shows the no-connection text, and an empty body shows the no-rate text.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.senatel.bbcall.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RateDetailsActivity extends Activity {

    private SharedPreferences pref;
    /**
     * doInBackground sets this to a non-null marker when the fetch throws, and onPostExecute
     * checks only whether it is non-null. Nothing resets it.
     */
    private String noDataConnection;

    public ArrayList<HashMap<String, String>> vrateList;
    public ArrayList<HashMap<String, String>> srateList;
    private ListAdapter sRateAdapter;
    public ArrayList<HashMap<String, String>> mturateList;
    private ListAdapter VrateAdapter;
    private ListAdapter MtuRateAdapter;
    public int numberOfRow;
    private TextView smsDest;
    /**
     * Holds one row per "</br>"-separated line with three columns, but it is filled only for
     * non-SMS lines and is indexed by their own counter.
     */
    public String[][] eachRow = null;
    private TextView smsRate;
    private TextView smsServiceType;
    /**
     * Still null when it is passed to the task in onCreate; onPostExecute later stores the raw
     * response body here.
     */
    public String returnedRate;
    public String rateAPI;
    private ListView voiceRateList;
    private TextView NoNetAvailable;
    private TextView NoRateFounds;
    private TextView CountryName;
    private ImageView countryFlag;
    ProgressDialog progressBar;
    private String countryCode = "";
    private String countrName = "";
    private int countryIndex;

    private static final String TAG = "RateDetailsActivity";
    public static final int OPERATION_FAILED = -1;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

        setContentView(R.layout.rate_details_activity);
        handler = new Handler(getMainLooper());

        voiceRateList = findViewById(R.id.voice_rates);

        CountryName = findViewById(R.id.country_name);
        NoRateFounds = findViewById(R.id.no_rate_found);
        NoNetAvailable = findViewById(R.id.no_net_text);
        countryFlag = findViewById(R.id.country_flag_imageview);

        // If no username has been saved under the "MobileDialer" preferences, the query is sent
        // with an empty username.
        pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        String username = pref.getString("username", "");
        countrName = getIntent().getExtras().getString("countryName");
        countryCode = getIntent().getExtras().getString("countryCode");
        CountryName.setText(countrName + " +" + countryCode);
        countryFlag.setImageResource(CountryCodes.getCountryFlagFromCountryDialingCode(countryCode));
        // The query string is appended without encoding; doInBackground rebuilds the URL through
        // URI so that characters such as spaces in the country name get quoted.
        rateAPI = SIPProvider.getStunInfo().billingUrl + "api/checkRate.jsp"
                + "?username=" + username + "&country="+
                countrName;

        // The constructor argument only fills the task's response field; the URL passed to execute
        // arrives as urls[0] in doInBackground.
        new loadRates(returnedRate).execute(rateAPI);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the spinner that a task may have shown, so the dialog does not outlive the
        // activity.
        if (progressBar != null) {
            progressBar.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Maps the DestinationCode, ServiceType and Rate of each vrateList entry to a row's three text
     * views. It depends on vrateList already being filled, and onPostExecute calls it only after
     * the parsing loop.
     */
    public void loadVoiceData() {
        VrateAdapter = new SimpleAdapter(this, vrateList, R.layout.rate_details_row_items, new String[]{
                "DestinationCode", "ServiceType", "Rate"
        }, new int[]{
                R.id.destination_code, R.id.service_type, R.id.rates_per_operator
        }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
                View divider = view.findViewById(R.id.divider);
                // Only the last row hides its divider. Both branches set the visibility because
                // convertView may be a recycled row that still has the other setting.
                if (position == this.getCount() - 1) {
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
                return view;
            }
        };
        voiceRateList.setAdapter(VrateAdapter);
    }


    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Background fetch of the rate text. onPreExecute shows the spinner, doInBackground returns
     * the body, or null after setting noDataConnection, and onPostExecute parses that body on the
     * main thread.
     */
    private class loadRates extends AsyncTask<String, Void, String> {

        String response = null;

        public loadRates (String s) {
            this.response = s;
        }

        @Override
        protected void onPreExecute() {
            // Stored in the activity field so that onPostExecute and onDestroy can dismiss it.
            progressBar = new ProgressDialog(RateDetailsActivity.this);
            // Touching outside the dialog closes it but does not stop the task.
            progressBar.setCanceledOnTouchOutside(true);
            progressBar.setMessage("Getting Rates...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL requestURl = new URL(urls[0]);
                // rebuild through URI so that illegal characters in the query get quoted
                URI uri = new URI(requestURl.getProtocol(), requestURl.getUserInfo(), requestURl.getHost(), requestURl.getPort(), requestURl.getPath(), requestURl.getQuery(), requestURl.getRef());
                URL url = uri.toURL();
                Log.v("rateUrl", String.valueOf(url));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // readLine strips line breaks, so lines are joined without any separator, and
                    // the rows are later split on "</br>" instead of on newlines.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                noDataConnection = "nonet";
                return null;
            }
        }


        @Override
        protected void onPostExecute(String s) {
            Log.i(TAG, "onPostExecute " + s);
            List<String> vSName = new ArrayList<String>();

            // This is checked before s because a failed fetch both sets the marker and returns
            // null.
            if (noDataConnection != null) {
                progressBar.dismiss();
                NoNetAvailable.setVisibility(View.VISIBLE);
                voiceRateList.setVisibility(View.GONE);
            } else {
                if (s != null) {
                    returnedRate = s;
                    // numberOfRow counts every row, SMS rows included, so
                    // "A,Voice,0.1</br>B,SMS,0.2" gives 2 rows while only eachRow[0] gets filled.
                    numberOfRow = returnedRate.split("</br>").length;
                    eachRow = new String[numberOfRow][3];
                    vrateList = new ArrayList<HashMap<String, String>>();
                    srateList = new ArrayList<HashMap<String, String>>();

                    // An empty body still splits into one row, so this check is what shows the
                    // no-rate text instead of an empty list.
                    if (returnedRate.equals("")) {
                        progressBar.dismiss();
                        NoRateFounds.setVisibility(View.VISIBLE);
                        voiceRateList.setVisibility(View.GONE);
                    } else {
                        int i = 0;
                        for (String line : returnedRate.split("</br>")) {
                            int j = 0;
                            // With (.*) on both sides, matches works as a case-sensitive test for
                            // whether "SMS" occurs anywhere in the line.
                            if (line.matches("(.*)SMS(.*)")) {
                                HashMap<String, String> temp = new HashMap<String, String>();
                                for (String token : line.split(",")) {
                                    switch (j) {
                                        case 0:
                                            temp.put("SMSDestinationCode", token);
                                            break;
                                        case 1:
                                            temp.put("SMSServiceType", token);
                                            break;
                                        case 2:
                                            String smsrate_details = token;
                                            // The ".0000" pattern always shows four decimals and
                                            // drops a zero integer part, so 0.05 becomes "$.0500".
                                            DecimalFormat rateFormat = new DecimalFormat(".0000");
                                            Double smsRate = Double.parseDouble(smsrate_details);
                                            smsrate_details = "$" + rateFormat.format(smsRate);
                                            temp.put("SMSRate", smsrate_details);
                                            temp.put("SMSCurrencyUnit", "usd/min");
                                            break;
                                    }
                                    j++;
                                }
                                srateList.add(temp);
                            } else {
                                HashMap<String, String> temp1 = new HashMap<String, String>();
                                for (String token : line.split(",")) {
                                    if (j > 2) break; // fields past the rate are not shown
                                    // The break on j > 2 keeps j within eachRow's three columns,
                                    // so a line with more fields never writes past column 2.
                                    eachRow[i][j] = token;

                                    switch (j) {
                                        case 0:
                                            temp1.put("DestinationCode", eachRow[i][j]);
                                            break;
                                        case 1:
                                            temp1.put("ServiceType", eachRow[i][j]);
                                            break;
                                        case 2:
                                            temp1.put("Rate", eachRow[i][j]);
                                            break;
                                    }
                                    j++;
                                }
                                // Only the first row of each ServiceType is kept, and later rows
                                // with the same type are dropped even if their destination
                                // differs. A line with a single field has a null ServiceType, and
                                // that null is tracked once like any other value.
                                if(!vSName.contains(temp1.get("ServiceType"))) {
                                    vrateList.add(temp1);
                                    vSName.add(temp1.get("ServiceType"));
                                }
                                // i counts only non-SMS rows, so eachRow fills from row 0 upward
                                // even when SMS lines come in between.
                                i++;
                            }
                        }
                        progressBar.dismiss();
                        // Only vrateList reaches the list view; srateList is filled but not bound
                        // here.
                        loadVoiceData();
                    }
                } else {
                    progressBar.dismiss();
                    NoRateFounds.setVisibility(View.VISIBLE);
                    voiceRateList.setVisibility(View.GONE);
                }
            }
        }
    }

}
