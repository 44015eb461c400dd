/*
 * Lists the stored top-ups from one cursor, wrapped in an adapter that mixes header items with
 * rows, keyed on the time column. getView picks the layout by item view type. It fills a header
 * with the adapter's header text, or a row with the cursor's number, amount, status and time
 * columns. A view handed back for reuse is filled without inflating. The activity opens the cursor
 * and closes it when destroyed.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.senatel.bbcall.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The top-up log, newest first, under a header for each day.
 */
public class TopUpLogReportActivity extends Activity {
    /**
     * Held so that onDestroy can close it; the row binding reads from this same cursor.
     */
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topup_log_report);
        cursor = DataHelper.getInstance(this).getTopUpLogs();
        ((ListView) findViewById(R.id.topup_log_list)).setAdapter(new CursorAdapterWithTimedSectionHeader(cursor, DataHelper.KEY_TIME) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                boolean header = getItemViewType(position) == TYPE_SEPARATOR;
                // A reused view is filled as it is, so it must come from the same view type.
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(header ? R.layout.topup_log_header : R.layout.topup_log_row, parent, false);
                }
                if (header) {
                    ((TextView) view).setText(seperatorData.get(position));
                    return view;
                }
                getItem(position);
                // Status 1 shows done, 2 and 3 show pending, and any other value, 0 included,
                // shows failed; the time below is 12-hour, so 14:05 shows as 02:05 PM, with the
                // day left to the header.
                int status = cursor.getInt(cursor.getColumnIndex(DataHelper.KEY_STATUS));
                ((TextView) view.findViewById(R.id.topup_log_number)).setText(cursor.getString(cursor.getColumnIndex(DataHelper.KEY_NUMBER)));
                ((TextView) view.findViewById(R.id.topup_log_amount)).setText(cursor.getString(cursor.getColumnIndex(DataHelper.KEY_AMOUNT)));
                ((TextView) view.findViewById(R.id.topup_log_status)).setText(status == 1 ? R.string.topup_status_done : status == 2 || status == 3 ? R.string.topup_status_pending : R.string.topup_status_failed);
                ((TextView) view.findViewById(R.id.topup_log_time)).setText(new SimpleDateFormat("hh:mm a").format(new Date(cursor.getLong(cursor.getColumnIndex(DataHelper.KEY_TIME)))));
                return view;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed here because this activity opened it.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
