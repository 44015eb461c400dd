/*
 * Shows the SMS log grouped by day, reloading whenever the log's content URI reports a change. The
 * activity owns one open cursor: load swaps in a new cursor and adapter and then closes the old
 * one, and onDestroy closes the last. The new-message fragment is laid over the list after the bar
 * is hidden, and the fragment calls makeNavigationBarVisible to bring it back. When a username is
 * stored, a background fetch of DID-received messages starts; any writes it makes to the log would
 * reach the list through the observer.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.did.SMSHistoryApiTask;
import com.elvalio.itelmobiledialer.topup.CursorAdapterWithTimedSectionHeader;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.senatel.bbcall.R;

import java.util.Date;

/**
 * The SMS tab: one row per number under day headers, newest first, from the SMS log; a tap opens the
 * conversation. "New" (or a String extra "to1") opens NewSMSFragment over the list. Opening the screen
 * also fetches the SMS received on the user's DIDs from the billing server into the log.
 */
public class SMSHistoryFragmentActivity extends FragmentActivity
{
    /** SMSHistoryApiTask's service type for the SMS received on the user's DIDs (1 is the sent ones). */
    private static final int DID_RECEIVED = 2;
    private ListView list;
    private Cursor cursor;
    /**
     * Bound to the main looper, so onChange and therefore load always run on the UI thread that
     * owns the list.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        @Override
        public void onChange(boolean selfChange)
        {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_history_activity);
        list = findViewById(R.id.sms_history_list);
        list.setEmptyView(findViewById(R.id.sms_history_empty));
        findViewById(R.id.new_sms).setOnClickListener(v -> showNewSMS());
        // notifyForDescendants is false, so only changes reported on SMS_LOG_URI itself trigger a
        // reload.
        getContentResolver().registerContentObserver(DataHelper.SMS_LOG_URI, false, observer);
        load();
        if (getIntent().hasExtra("to1"))
        {
            showNewSMS();
        }
        SharedPreferences pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Skipped until sign-up has stored a username, since the fetch needs the stored
        // credentials.
        if (pref.getString("username", "").length() > 0)
        {
            new SMSHistoryApiTask(pref.getString("username", ""), pref.getString("password", ""), DID_RECEIVED, this).execute();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before the cursor is closed, so a late change notification cannot reopen a
        // cursor after teardown.
        getContentResolver().unregisterContentObserver(observer);
        if (cursor != null)
        {
            cursor.close();
        }
        super.onDestroy();
    }

    private void showNewSMS()
    {
        // The bar stays hidden until makeNavigationBarVisible is called.
        findViewById(R.id.sms_nav_bar).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.new_sms_container, new NewSMSFragment()).commit();
    }

    /** Shows this screen's bar again once NewSMSFragment has gone. */
    public void makeNavigationBarVisible()
    {
        findViewById(R.id.sms_nav_bar).setVisibility(View.VISIBLE);
    }

    private void load()
    {
        Cursor old = cursor;
        cursor = DataHelper.getInstance(this).getSmsLogsInThread(200);
        // The new adapter is set before the old cursor is closed, so the list never binds rows
        // from a closed cursor.
        list.setAdapter(new HistoryAdapter(cursor));
        if (old != null)
        {
            old.close();
        }
    }

    private class HistoryAdapter extends CursorAdapterWithTimedSectionHeader
    {
        HistoryAdapter(Cursor c)
        {
            // The "date" column is what the base adapter uses to build the day section headers.
            super(c, "date");
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (getItemViewType(position) == TYPE_SEPARATOR)
            {
                TextView header = (TextView) getLayoutInflater().inflate(R.layout.topup_log_header, parent, false);
                // seperatorData holds the header text keyed by list position.
                header.setText(seperatorData.get(position));
                return header;
            }
            // The return value is unused; the column reads below use the row the shared cursor is
            // on after this call.
            getItem(position);
            View row = getLayoutInflater().inflate(R.layout.sms_history_row, parent, false);
            String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            // Falls back to the raw number when no contact matches.
            String name = ContactEngine.getContactNamefromNumber(SMSHistoryFragmentActivity.this, number);
            ((TextView) row.findViewById(R.id.sms_row_number)).setText(name == null ? number : name);
            ((TextView) row.findViewById(R.id.sms_row_content)).setText(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            ((TextView) row.findViewById(R.id.sms_row_time)).setText(DateFormat.getTimeFormat(SMSHistoryFragmentActivity.this)
                    .format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")))));
            // The number is captured per row, so each click opens its own conversation even after
            // the cursor has moved on.
            row.setOnClickListener(v -> startActivity(new Intent(SMSHistoryFragmentActivity.this, ShowSMSDetailsActivity.class)
                    .putExtra("number", number)));
            return row;
        }
    }
}
