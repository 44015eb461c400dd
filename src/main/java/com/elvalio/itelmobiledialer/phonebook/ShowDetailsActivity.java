/*
 * Queries the contacts provider for the phone rows of one contact and lists them through a
 * SimpleCursorAdapter. The cursor is opened in onCreate and closed in onDestroy. Taps on a number
 * only return a result while the phone book's static pick flag is set.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.senatel.bbcall.R;

/**
 * A contact's name and phone numbers (extras "name" and "_id", the Contacts._ID). While the phone
 * book picks a number for another screen, a tap on a number returns it as extra "result".
 */
public class ShowDetailsActivity extends Activity {

    private Cursor numbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_show_details);
        ((TextView) findViewById(R.id.contact_name)).setText(getIntent().getStringExtra("name"));
        try {
            // Phone._ID is selected because SimpleCursorAdapter needs an _id column. A missing
            // "_id" extra is queried as contact 0.
            numbers = getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone._ID, Phone.NUMBER},
                    Phone.CONTACT_ID + "=?", new String[]{String.valueOf(getIntent().getLongExtra("_id", 0))}, null);
        } catch (SecurityException e) {
            // Reading contacts without permission throws SecurityException, and numbers then stays
            // null.
            e.printStackTrace();
        }
        ListView list = (ListView) findViewById(R.id.numbers);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, numbers,
                new String[]{Phone.NUMBER}, new int[]{android.R.id.text1}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is static state of PhoneBookFragmentActivity, so it has to be set
                // before this screen opens.
                if (PhoneBookFragmentActivity.forContactPick) {
                    // The returned number is the row text exactly as displayed from Phone.NUMBER.
                    setResult(RESULT_OK, new Intent().putExtra("result", ((TextView) view).getText().toString()));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The null check covers a query that threw or returned nothing.
        if (numbers != null) {
            numbers.close();
        }
        super.onDestroy();
    }
}
