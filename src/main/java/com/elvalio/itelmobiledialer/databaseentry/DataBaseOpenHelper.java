package com.elvalio.itelmobiledialer.databaseentry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of mobiledialer.db with every column DataHelper reads or writes.
 */
class DataBaseOpenHelper extends SQLiteOpenHelper {
    private static final String[] TABLES = {
            // rfilepath defaults to '' because a NULL path breaks the call details screen.
            "log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration INTEGER,"
                    + " rfilepath TEXT DEFAULT '', content TEXT, status INTEGER, name TEXT, call_id TEXT)",
            // _id is set by createSmsLog and assigned by SQLite for broadcasts; status 0 means unread.
            "sms_log (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, content TEXT,"
                    + " status INTEGER DEFAULT 0, key_sms_sent_or_received INTEGER, call_id TEXT, sender_ref_id TEXT)",
            "topuplog (_id INTEGER PRIMARY KEY AUTOINCREMENT, topupid INTEGER, number TEXT, amount TEXT,"
                    + " status INTEGER, date INTEGER)",
            // _id holds the contact id, shared by the numbers of one contact, so it is no key.
            // A new subscriber starts in presence state 4, the state resetSubscriber gives.
            "subscriber (_id INTEGER, number TEXT, name TEXT, lookup_key TEXT, presencestate INTEGER DEFAULT 4,"
                    + " presencenote TEXT, notification INTEGER, subscriptionstate INTEGER, subscriberimagehash TEXT)",
            "messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, notification INTEGER,"
                    + " messagecontent TEXT, messagetype INTEGER, callerid TEXT, deliverystatus INTEGER, received INTEGER)",
            "group_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupid TEXT, number TEXT, date INTEGER,"
                    + " notification INTEGER, messagecontent TEXT, messagetype INTEGER, callerid TEXT,"
                    + " deliverystatus INTEGER, received INTEGER)",
            // createGroup replaces the row of a known group id.
            "group_table (groupid TEXT PRIMARY KEY, groupname TEXT, number TEXT, creator INTEGER, member INTEGER)",
            "inapp_purchase_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, amount TEXT, token TEXT, product_id TEXT)",
            // createUserDidEntry relies on a unique DID id to update instead of duplicating.
            "did_table (_id TEXT PRIMARY KEY, didOwner TEXT, didNumber TEXT, forwardedNumber TEXT, expiredDate TEXT)"
    };

    DataBaseOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No earlier schema was released; tables that are missing are created, rows are kept.
        onCreate(db);
    }
}
