package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.text.TextUtils;

import java.io.InputStream;

/**
 * Looks numbers up in the phone's contacts and lists contacts, favourites and photos for the
 * phone book. Without the contacts permission, or for a number in no contact, every lookup
 * answers "unknown" (null) instead of throwing.
 */
public class ContactEngine {

    /** The contacts the phone book lists: a name and a phone number. */
    private static final String LISTED = Contacts.DISPLAY_NAME + " NOTNULL AND " + Contacts.DISPLAY_NAME
            + " != '' AND " + Contacts.HAS_PHONE_NUMBER + "=1";
    private static final String BY_NAME = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    /** The display name of the contact holding the number, or null. */
    public static String getContactNamefromNumber(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The contact id of the number, or 0 when no contact holds it. */
    public static long getContactIDFromNumber(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        return id == null ? 0 : Long.parseLong(id);
    }

    /**
     * The contact's lookup key; "" for an unknown number, so that DataHelper's
     * "lookup_key = ?" queries can bind it and match the subscribers stored without a contact.
     */
    public static String getContactLookupKey(Context context, String number) {
        String key = lookup(context, number, PhoneLookup.LOOKUP_KEY);
        return key == null ? "" : key;
    }

    /** The starred contacts (_id, name, lookup key) by name; null without access. */
    public static Cursor getAllFavourite(Context context) {
        return query(context, Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY}, Contacts.STARRED + "=1", null);
    }

    public static boolean isFavourite(Context context, String contactId) {
        return first(context, Contacts.CONTENT_URI, Contacts._ID,
                Contacts._ID + "=? AND " + Contacts.STARRED + "=1", new String[]{contactId}) != null;
    }

    /** The listed contacts' names in the phone book's order; null without access. */
    public static Cursor getContactNamesCursor(Context context) {
        return query(context, Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, LISTED, null);
    }

    /** As getContactNamesCursor, for the contacts the text finds. */
    public static Cursor SearchContactNamesCursor(Context context, String text) {
        return query(context, Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(text)),
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, LISTED, null);
    }

    /** The photo of the contact with this lookup key, or null. */
    public static Bitmap loadContactPhotoUsingLookupKey(Context context, String lookupKey) {
        if (TextUtils.isEmpty(lookupKey)) return null;
        return photo(context, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey));
    }

    /** The photo of the contact holding the number, or null. */
    public static Bitmap loadContactPhoto(Context context, String number) {
        long id = getContactIDFromNumber(context, number);
        return id > 0 ? loadContactPhoto(context, id) : null;
    }

    public static Bitmap loadContactPhoto(Context context, long contactId) {
        return photo(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
    }

    /** The photo of the phone owner's own contact card, or null. */
    public static Uri getOwnerPhotouri(Context context) {
        String uri = first(context, Profile.CONTENT_URI, Profile.PHOTO_URI, null, null);
        return uri == null ? null : Uri.parse(uri);
    }

    private static Bitmap photo(Context context, Uri contact) {
        try (InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(), contact)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args, BY_NAME);
        } catch (Exception e) {
            // SecurityException without READ_CONTACTS
            e.printStackTrace();
            return null;
        }
    }

    private static String lookup(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) return null;
        return first(context, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), column, null, null);
    }

    private static String first(Context context, Uri uri, String column, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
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
