/*
 * An in-memory SQLite database of raw contacts and their data rows sits behind the contacts
 * authority, read through two views. add writes through the content resolver, so its rows reach
 * insert, which copies each name row onto its raw contact. query picks the contacts or phones view
 * by URI path. Inserts and updates notify the authority URI that every cursor watches, so open
 * lists reload. add relies on install having registered the provider.
 */
package start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric has no contacts provider: this one, for the tests and the start command only, keeps
 * raw contacts and their name and phone rows, and answers the contacts (with filter), phones and starred queries that the
 * phone book makes. Each raw contact is its own contact (same _id, lookup key = _id).
 */
public class TestContactsProvider extends ContentProvider {
    /**
     * Created in onCreate with a null path, so it is in memory and lasts only as long as this
     * provider.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact as an app would, through RawContacts and Data; returns its id. */
    public static long add(String name, String... numbers) {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The raw contact is inserted with no values; the id parsed from the returned URI ties
        // every data row to it.
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, v);
        // The same values are reused each round: MIMETYPE and data1 (name and number are both
        // data1) are overwritten while RAW_CONTACT_ID stays, so add("Ann", "1", "2") makes one raw
        // contact and three data rows.
        for (String number : numbers) {
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            cr.insert(Data.CONTENT_URI, v);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        // has_phone_number is 1 when any phone data row exists for the raw contact, else 0;
        // photo_id is always NULL.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, starred, CAST(_id AS TEXT) AS lookup, NULL AS photo_id,"
                + " EXISTS(SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM raw_contacts r");
        // raw_contact_id is exposed as contact_id, which matches the contacts view's _id.
        db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1 FROM data WHERE mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String path = uri.getPath();
        if (path.equals("/contacts") || path.startsWith("/contacts/filter/")) {
            qb.setTables("contacts");
            if (path.startsWith("/contacts/filter/")) {
                // The last path segment is matched as a name prefix: /contacts/filter/an matches
                // "Ann" but not "Dan".
                qb.appendWhere("display_name LIKE " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
            }
        } else if (path.equals("/data/phones")) {
            qb.setTables("phones");
        } else {
            // Any other path, such as a single contact's URI, yields no cursor.
            return null;
        }
        Cursor c = qb.query(db, projection, selection, args, null, null, sort);
        // This is the URI that insert and update notify, so these cursors learn of every change.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if (uri.getPath().equals("/raw_contacts")) {
            // SQLite needs at least one column in an INSERT, so "starred" is named to let the
            // empty values go in; the given values are ignored here.
            id = db.insert("raw_contacts", "starred", new ContentValues());
        } else {
            id = db.insert("data", null, values);
            // A name row also sets display_name on its raw contact, which is where the contacts
            // view reads names.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                        new Object[]{values.getAsString(Data.DATA1), values.getAsLong(Data.RAW_CONTACT_ID)});
            }
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Contacts: only "starred" changes. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The selection is applied straight to raw_contacts whatever the URI, so it must use that
        // table's columns, such as "_id = ?".
        int n = db.update("raw_contacts", values, selection, args);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is removed; 0 rows are reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
