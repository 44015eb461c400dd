/*
 * Shows the last 200 messages of one conversation through a SimpleCursorAdapter and requeries
 * whenever message data changes. onCreate sets up the adapter and the observer, then passes the
 * launch intent to onNewIntent. onNewIntent handles both first launch and later intents that reuse
 * this activity: it picks the group or the number, sets the title and reloads. reload swaps in a
 * fresh cursor and closes the old one. onSend passes the text to the dialer by local broadcast
 * instead of storing it here.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.senatel.bbcall.R;

/**
 * The chat with one number (extra "number") or one group (extra "groupid"): the conversation
 * with the delivery state of each sent message, and a box to write the next one.
 */
public class SendMessageActivity extends Activity
{
    private String number;
    private String groupId;
    private DataHelper db;
    private SimpleCursorAdapter adapter;

    /**
     * Runs on the main looper because reload swaps the adapter's cursor, which must happen on the
     * UI thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        @Override
        public void onChange(boolean selfChange)
        {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message_activity);
        db = DataHelper.getInstance(this);
        adapter = new SimpleCursorAdapter(this, R.layout.send_message_row, null,
                new String[]{"messagecontent", "deliverystatus"}, new int[]{R.id.message_body, R.id.message_status}, 0);
        adapter.setViewBinder(this::bind);
        ((ListView) findViewById(R.id.message_list)).setAdapter(adapter);
        getContentResolver().registerContentObserver(DataHelper.MESSAGE_URI, true, observer);
        // Routing the launch intent through onNewIntent keeps first launch and a relaunch for a
        // new chat on the same path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        groupId = intent.getStringExtra("groupid");
        // For a group, number holds the group id, so onSend addresses the group through it.
        number = groupId != null ? groupId : intent.getStringExtra("number");
        String name = groupId != null ? db.getGroupName(groupId) : ContactEngine.getContactNamefromNumber(this, number);
        ((TextView) findViewById(R.id.message_title)).setText(name == null || name.isEmpty() ? number : name);
        reload();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (groupId != null)
        {
            // Runs on every resume, for the open conversation only.
            db.updateGroupMessageNotification(groupId);
        }
        else
        {
            db.updateMessageNotification(number);
        }
    }

    @Override
    protected void onDestroy()
    {
        getContentResolver().unregisterContentObserver(observer);
        // Detaching the cursor before closing it keeps the list from reading a closed cursor.
        Cursor old = adapter.swapCursor(null);
        if (old != null)
        {
            old.close();
        }
        super.onDestroy();
    }

    private void reload()
    {
        // The limit of 200 caps how many messages a conversation shows. swapCursor returns the
        // previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(groupId != null ? db.getGroupMessages(groupId, 200) : db.getMessages(number, 200));
        if (old != null)
        {
            old.close();
        }
    }

    /** Sent messages stand on the right with their delivery state; received ones on the left. */
    private boolean bind(View view, Cursor cursor, int column)
    {
        // A messagetype of 0 marks a message this user sent; any other value means received.
        boolean sent = cursor.getInt(cursor.getColumnIndexOrThrow("messagetype")) == 0;
        TextView text = (TextView) view;
        text.setGravity(sent ? Gravity.END : Gravity.START);
        if (view.getId() == R.id.message_body)
        {
            String content = cursor.getString(column);
            String from = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            // In a group, received messages get the sender's number as a prefix so speakers can be
            // told apart; sent messages and one-to-one chats show the text alone.
            text.setText(SmiledText.getSmiledText(this, groupId != null && !sent ? from + ": " + content : content));
            return true;
        }
        // Reaching here means the delivery-status column. 200 maps to delivered, 100 to sent and
        // 404 to not delivered; any other code, such as 0, shows as still sending. Received
        // messages show nothing.
        int status = cursor.getInt(column);
        text.setText(!sent ? "" : getString(status == 200 ? R.string.im_delivered : status == 100 ? R.string.im_sent
                : status == 404 ? R.string.im_not_delivered : R.string.im_sending));
        return true;
    }

    /** The send button (android:onClick). */
    public void onSend(View view)
    {
        EditText box = findViewById(R.id.message_text);
        String text = box.getText().toString();
        // Whitespace-only input is ignored, but accepted text is sent with its original spacing.
        if (text.trim().isEmpty())
        {
            return;
        }
        // The extras name the target, the text, and whether number is a group id; the box is
        // cleared without waiting for the send to succeed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("sendim", number).putExtra("content", text).putExtra("group", groupId != null));
        box.setText("");
    }
}
