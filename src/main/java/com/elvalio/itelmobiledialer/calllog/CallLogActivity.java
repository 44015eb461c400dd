/*
 * Lists the call log from DataHelper through a cursor adapter that puts day headers between the
 * rows, grouped on the date column. The activity owns the cursor: onResume closes the previous one
 * and queries again, and onDestroy closes the last one. Each call row shows the contact name for
 * its number, or the number itself, along with the call type, time and duration. Tapping a row
 * opens CallDeatialsActivity with that row's _id.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.senatel.bbcall.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The call log tab: the calls newest first under day headers; a call opens its details.
 */
public class CallLogActivity extends Activity {
    private ListView list;
    private Cursor cursor;
    private final Utilities utilities = new Utilities();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log);
        list = findViewById(R.id.call_log_list);
        list.setEmptyView(findViewById(R.id.call_log_empty));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // read again: a call may have ended or a row been deleted meanwhile
        if (cursor != null) {
            cursor.close();
        }
        // A fresh adapter is set each time, so the list is rebuilt from the new cursor rather than
        // updated in place.
        cursor = DataHelper.getInstance(this).getCallLogs();
        list.setAdapter(new CallLogAdapter(this, cursor));
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    private class CallLogAdapter extends CursorAdapterWithTimedSectionHeader {
        CallLogAdapter(Context context, Cursor cursor) {
            // The header grouping is told to use the date column.
            super(context, cursor, "date");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == TYPE_SEPARATOR) {
                TextView header = convertView != null ? (TextView) convertView
                        : (TextView) getLayoutInflater().inflate(R.layout.call_log_header, parent, false);
                header.setText(seperatorData.get(position));
                return header;
            }
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.call_log_row, parent, false);
            // The result is unused; the column reads below take the cursor's current row, so this
            // call has to come before them.
            getItem(position);
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String name = ContactEngine.getContactNamefromNumber(CallLogActivity.this, number);
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // types is indexed by the stored type, and a type at or past its end gets an empty
            // label instead of an exception; for example, type 4 with a four-entry array shows no
            // label.
            String[] types = getResources().getStringArray(R.array.call_types);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // id is captured on each bind, so a recycled row view gets a listener for the call it
            // now shows.
            row.setOnClickListener(v -> startActivity(new Intent(CallLogActivity.this, CallDeatialsActivity.class)
                    .putExtra(CallDeatialsActivity.CALL_DETAILS_ID, id)));
            ((TextView) row.findViewById(R.id.log_name)).setText(name == null ? number : name);
            ((TextView) row.findViewById(R.id.log_details)).setText((type < types.length ? types[type] : "") + "  "
                    + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(cursor.getLong(cursor.getColumnIndex("date"))))
                    + "  " + utilities.milliSecondsToTimer(cursor.getLong(cursor.getColumnIndex("duration"))));
            return row;
        }
    }
}
