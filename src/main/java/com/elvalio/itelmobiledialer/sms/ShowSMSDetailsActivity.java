/*
 * Shows one number's message log as a list of bubbles, and a ContentObserver reloads it on each
 * change of the SMS log, so status changes appear while the screen is open. load either builds the
 * CursorAdapter on its first call or swaps in a fresh cursor after that. bindView turns each row
 * into a bubble, aligned and coloured by direction and followed by its time and, for sent rows, a
 * status. A long press stores the row's text and id in the static fields before the popup is
 * shown.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.senatel.bbcall.R;

import java.util.Date;

/**
 * One SMS conversation (extra "number"), oldest first: each message with its time and, for a sent
 * one, whether it is sending, sent or failed. A long press on a message opens the bubble menu
 * (PopupWindow: copy, delete), which works on message_to_copy and message_id.
 */
public class ShowSMSDetailsActivity extends Activity
{
    /** sms_log.type of a sent SMS: 0 sent, 1 failed, 2 sending. */
    private static final int[] STATUS = {R.string.sms_sent, R.string.sms_failed, R.string.sms_sending};
    /**
     * Set on each long press, just before the popup shows; being static, they hold the last
     * pressed message beyond this activity's lifetime.
     */
    public static String message_to_copy;
    public static long message_id;
    private String number;
    private ListView list;
    private PopupWindow popup;
    /**
     * Its Handler runs on the main looper, so load and the adapter change happen on the UI thread
     * even when the log is written from another thread.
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
        setContentView(R.layout.sms_details_activity);
        number = getIntent().getStringExtra("number");
        String name = ContactEngine.getContactNamefromNumber(this, number);
        ((TextView) findViewById(R.id.sms_details_number)).setText(name == null ? number : name);
        list = findViewById(R.id.sms_details_list);
        popup = new PopupWindow(this);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // CursorAdapter moves its cursor to the pressed row here, and id is that row's _id
            // column, which CursorAdapter requires.
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            message_to_copy = c.getString(c.getColumnIndexOrThrow("content"));
            message_id = id;
            // broadcast messages (types 3 and 4) share the SMS log
            popup.setFromBroadCast(c.getInt(c.getColumnIndexOrThrow("type")) >= 3);
            popup.show(view, 0, 0);
            // Returning true consumes the press, so no click follows it.
            return true;
        });
        // notifyForDescendants is false, so only notifications on SMS_LOG_URI itself trigger a
        // reload.
        getContentResolver().registerContentObserver(DataHelper.SMS_LOG_URI, false, observer);
        load();
    }

    @Override
    protected void onDestroy()
    {
        getContentResolver().unregisterContentObserver(observer);
        popup.dismiss();
        // changeCursor(null) closes the adapter's last cursor; if load never set an adapter, there
        // is nothing to close.
        if (list.getAdapter() != null)
        {
            ((CursorAdapter) list.getAdapter()).changeCursor(null);
        }
        super.onDestroy();
    }

    private void load()
    {
        Cursor c = DataHelper.getInstance(this).getSmsLogsByContact(number);
        // On later loads the existing adapter is kept; changeCursor swaps in the new cursor and
        // closes the previous one.
        if (list.getAdapter() != null)
        {
            ((CursorAdapter) list.getAdapter()).changeCursor(c);
            return;
        }
        list.setAdapter(new CursorAdapter(this, c, 0)
        {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent)
            {
                return getLayoutInflater().inflate(R.layout.sms_details_row, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor)
            {
                // 0 marks a sent message; every other value is shown as received.
                boolean sent = cursor.getInt(cursor.getColumnIndexOrThrow("key_sms_sent_or_received")) == 0;
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                // Date and time use the device's own date and time formats.
                String info = DateFormat.getDateFormat(context).format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date"))))
                        + " " + DateFormat.getTimeFormat(context).format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
                // Types at or past STATUS.length get no status text; for example, a sent row of
                // type 1 ends with the failed text.
                if (sent && type < STATUS.length)
                {
                    info += "  " + getString(STATUS[type]);
                }
                ((TextView) view.findViewById(R.id.sms_bubble_content)).setText(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                ((TextView) view.findViewById(R.id.sms_bubble_info)).setText(info);
                // The row's root is cast to LinearLayout, so sms_details_row must have one; END
                // puts sent bubbles on the trailing side.
                View bubble = view.findViewById(R.id.sms_bubble);
                bubble.setBackgroundResource(sent ? R.color.sms_bubble_sent : R.color.sms_bubble_received);
                ((LinearLayout) view).setGravity(sent ? Gravity.END : Gravity.START);
            }
        });
    }
}
