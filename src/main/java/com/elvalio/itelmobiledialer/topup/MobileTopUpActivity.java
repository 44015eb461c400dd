/*
 * Drives a top-up as a chain of requests and replies over Connector's socket. Each spinner
 * selection sends the next request on a pool thread. The reply arrives as a broadcast, and its
 * handler reads the parsed result from Connector's fields to fill the next spinner or the price.
 * The id lists kept here run parallel to the names shown, so a spinner position picks the id at
 * the same index. Confirming sends the top-up request; its reply is logged and shown in a dialog
 * that ends the screen, and closing the screen logs out and closes the connection off the main
 * thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TopUpLogEntry;
import com.senatel.bbcall.R;

import java.util.ArrayList;

/**
 * A new mobile top-up on Connector's logged-in session: the country, operator and amount chosen
 * from the server's lists (each choice asks for the next list, the amount for its price), then the
 * number; the server's result message is shown and the top-up is written to the log. Connector's
 * reader thread broadcasts each reply.
 */
public class MobileTopUpActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Prefix of every reply action; the receiver strips it to get the reply's name.
     */
    private static final String ACTION = "com.elvalio.itelmobiledialer.topup.";

    private Connector connector;
    private Spinner countrySpinner, operatorSpinner, amountSpinner;
    private TextView priceText;
    private EditText numberText;
    /**
     * Filled from Connector's responses, index for index with the names in the matching spinner;
     * each stays null until its list has arrived.
     */
    private ArrayList<String> countryIds, operatorIds, amounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_topup);
        connector = Connector.getInstance(this);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
        amountSpinner = (Spinner) findViewById(R.id.amount_spinner);
        priceText = (TextView) findViewById(R.id.topup_price);
        numberText = (EditText) findViewById(R.id.mobile_number);
        countrySpinner.setOnItemSelectedListener(this);
        operatorSpinner.setOnItemSelectedListener(this);
        amountSpinner.setOnItemSelectedListener(this);
        findViewById(R.id.topup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTopup();
            }
        });

        IntentFilter filter = new IntentFilter();
        // Each reply name gets the prefix; LOGIN_FAILED is the one action not tied to a step of
        // the chain.
        for (String action : new String[]{"TOP_UP_COUNTRY_LIST", "TOP_UP_OPERATOR_LIST", "TOP_UP_AMOUNT_LIST", "TOP_UP_AMOUNT", "TOP_UP", "LOGIN_FAILED"}) {
            filter.addAction(ACTION + action);
        }
        // From API 33 the exported flag can be passed; RECEIVER_NOT_EXPORTED keeps the receiver to
        // this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        // the country list may have come before this screen
        if (connector.countryListResponse != null) {
            showCountries();
        }
    }

    /**
     * Reads both lists from Connector, so it works both at start and on the country reply.
     */
    private void showCountries() {
        countryIds = connector.countryListResponse.countryIds;
        countrySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, connector.countryListResponse.countryNames));
    }

    /**
     * Network writes may not run on the main thread, so each request goes to the pool; attributes
     * are type and value pairs, as TopUpEngine.send expects.
     */
    private void send(final int type, final Object... attributes) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                TopUpEngine.send(connector.getSocket(), type, attributes);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any change clears the price, so requestTopup refuses until the price for the new choice
        // has come back.
        priceText.setText("");
        if (parent == countrySpinner) {
            send(TopUpEngine.OPERATOR_LIST_REQUEST, TopUpEngine.COUNTRY_ID, countryIds.get(position));
        } else if (parent == operatorSpinner) {
            send(TopUpEngine.AMOUNT_LIST_REQUEST, TopUpEngine.OPERATOR_ID, operatorIds.get(position));
        } else {
            // The amount request carries the currently selected operator together with the amount
            // at this position.
            send(TopUpEngine.AMOUNT_REQUEST, TopUpEngine.OPERATOR_ID, operatorIds.get(operatorSpinner.getSelectedItemPosition()), TopUpEngine.AMOUNT, amounts.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void requestTopup() {
        String number = numberText.getText().toString().trim();
        // Checked in order: a live connection, then a complete choice with its price, then a
        // non-empty number.
        if (!connector.isConnected()) {
            Toast.makeText(this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
        } else if (amounts == null || priceText.length() == 0 || number.isEmpty()) {
            Toast.makeText(this, R.string.topup_choose_all, Toast.LENGTH_SHORT).show();
        } else {
            // Kept in Connector so that topupDone logs the number that was sent, even if the field
            // is edited in the meantime.
            connector.mobileNo = number;
            // The amount goes as the spinner's selected item, and TopUpEngine.send turns it into a
            // string.
            send(TopUpEngine.TOP_UP_REQUEST, TopUpEngine.COUNTRY_ID, countryIds.get(countrySpinner.getSelectedItemPosition()),
                    TopUpEngine.OPERATOR_ID, operatorIds.get(operatorSpinner.getSelectedItemPosition()),
                    TopUpEngine.AMOUNT, amountSpinner.getSelectedItem(), TopUpEngine.MOBILE_NO, number);
        }
    }

    private void topupDone() {
        TopUpLogEntry entry = new TopUpLogEntry();
        // The server's top-up id and status id must be decimal integers; any other text throws
        // NumberFormatException here.
        entry.topupid = Integer.parseInt(connector.getTopupId());
        entry.number = connector.mobileNo;
        entry.amount = String.valueOf(amountSpinner.getSelectedItem());
        entry.time = System.currentTimeMillis();
        entry.status = Integer.parseInt(connector.getStatusID());
        // The log entry is written before the dialog shows; the dialog can't be cancelled, so only
        // OK leaves the screen.
        DataHelper.getInstance(this).createTopUpLog(entry);
        new AlertDialog.Builder(this).setMessage(connector.getStatusMessage()).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix; for example, com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT
            // becomes TOP_UP_AMOUNT.
            String action = intent.getAction().substring(ACTION.length());
            if (action.equals("TOP_UP_COUNTRY_LIST")) {
                showCountries();
            } else if (action.equals("TOP_UP_OPERATOR_LIST")) {
                operatorIds = connector.operatorListResponse.operatorIds;
                operatorSpinner.setAdapter(new ArrayAdapter<>(MobileTopUpActivity.this, android.R.layout.simple_spinner_item, connector.operatorListResponse.operatorNames));
            } else if (action.equals("TOP_UP_AMOUNT_LIST")) {
                amounts = connector.amountListResponse.amounts;
                amountSpinner.setAdapter(new ArrayAdapter<>(MobileTopUpActivity.this, android.R.layout.simple_spinner_item, amounts));
            } else if (action.equals("TOP_UP_AMOUNT")) {
                priceText.setText(getString(R.string.topup_price, connector.getTopupAmount()));
            } else if (action.equals("TOP_UP")) {
                topupDone();
            } else {
                // Of the registered actions, only LOGIN_FAILED reaches this branch, and the screen
                // closes because nothing can be requested without a login.
                Toast.makeText(MobileTopUpActivity.this, R.string.topup_login_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered first, so no reply reaches the activity once it is destroyed.
        unregisterReceiver(receiver);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The logout is sent only on a live connection, with a hash of the challenge, user
                // id and password in that order; the connection is closed either way.
                if (connector.isConnected()) {
                    TopUpEngine.sendLogoutRequest(connector.getSocket(), Connector.userID, TopUpEngine.md5(connector.loginChallengePassword + Connector.userID + Connector.password));
                }
                connector.closeConnection();
            }
        });
        connector.resetAllData();
        super.onDestroy();
    }
}
