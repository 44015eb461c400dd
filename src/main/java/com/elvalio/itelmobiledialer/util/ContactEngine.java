package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.io.InputStream;

/**
 * Looks numbers up in the phone's contacts. Without the contacts permission, or for a number
 * in no contact, every lookup answers "unknown" instead of throwing.
 */
public class ContactEngine {

    /** The display name of the contact holding the number, or null. */
    public static String getContactNamefromNumber(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The contact id of the number, or 0 when no contact holds it. */
    public static long getContactIDFromNumber(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        return id == null ? 0 : Long.parseLong(id);
    }

    /** The contact id DataHelper stores as a subscriber's _id; 0 for an unknown number. */
    public static long getContactIDFromNumber2(Context context, String number) {
        return getContactIDFromNumber(context, number);
    }

    /**
     * The contact's lookup key; "" for an unknown number, so that DataHelper's
     * "lookup_key = ?" queries can bind it and match the subscribers stored without a contact.
     */
    public static String getContactLookupKey(Context context, String number) {
        String key = lookup(context, number, PhoneLookup.LOOKUP_KEY);
        return key == null ? "" : key;
    }

    /** The photo of the contact holding the number, or null. */
    public static Bitmap loadContactPhoto(Context context, String number) {
        long id = getContactIDFromNumber(context, number);
        if (id <= 0) return null;
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static String lookup(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) return null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            // SecurityException without READ_CONTACTS, or no contacts provider at all
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
