/*
 * Wraps the app's single SQLite database behind one shared instance and gives the rest of the
 * program typed insert, query, update and delete calls for call logs, SMS logs, top-up logs,
 * subscribers, one-to-one and group messages, groups, DIDs and in-app purchase records. Writes
 * build ContentValues, and many end with ContentResolver.notifyChange on one of the URI constants
 * so that observers registered on that URI can requery. Methods that return a Cursor leave closing
 * it to the caller, while the boolean, count and single-value lookups close their own cursors.
 * Some methods use the open helper's connection and others open their own connection to the same
 * file by name. Construction opens both helper connections and, when the IM flag from
 * SIPProvider's stun info is set, refreshes every subscriber from the device contacts and resets
 * their presence state.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.did.DID;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

/**
 * Singleton: getInstance builds the one instance lazily and closeDbOpenHelper clears it, so the
 * next getInstance call reopens the database.
 */
public class DataHelper {
    private static final String TAG = "DataHelper";
    private static final String DATABASE_NAME = "mobiledialer.db";
    public static final int DATABASE_VERSION = 12;

    protected static final String CALL_LOG_TABLE = "log";//Table to store Call Log
    protected static final String SMS_LOG_TABLE = "sms_log";//Table to store sms
    protected static final String TOP_UP_LOG_TABLE = "topuplog"; //Table to store top up status
    protected static final String SUBSCRIBER_TABLE = "subscriber"; //Table to store subscriber contacts
    protected static final String MESSAGE_TABLE = "messages"; //Table to store messages
    protected static final String GROUP_MESSAGE_TABLE = "group_messages"; //Table to store group messages
    protected static final String GROUP_TABLE = "group_table"; //Table to store group information
    protected static final String GOOGLE_INAPP_PURCHASE_TABLE = "inapp_purchase_table"; //Table to store GOOGLE_INAPP_PURCHASE logs
    public static final String DID_TABLE = "did_table";// table to store different DIDs of a user

    //call log entry
    public static final String KEY_ID = "_id";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_TYPE = "type";//call log type
    public static final String KEY_TIME = "date";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_RECORDED_FILE_PATH = "rfilepath";
    // sms
    public static final String KEY_CONTENT = "content";
    public static final String KEY_STATUS = "status";
    public static final String KEY_AMOUNT = "amount"; // For Google In App Purchase
    public static final String KEY_TOKEN = "token"; // For GoolgeInApp Purchase
    public static final String KEY_PRODUCT_ID = "product_id"; // For Google In App Purchase
    public static final String KEY_SMS_SENT_OR_RECEIVED = "key_sms_sent_or_received"; //sms type


    //subscriber entry
    public static final String KEY_NAME = "name";
    public static final String KEY_PRESENCE_STATE = "presencestate";
    public static final String KEY_PRESENCE_NOTE = "presencenote";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_PHONE_LOOKUP = "lookup_key";
    public static final String KEY_SUBSCRIPTION_STATE = "subscriptionstate";
    public static final String KEY_SUBSCRIBER_IMAGE = "subscriberimagehash";

    //message entry
    public static final String KEY_RECV_TIME = "received";
    public static final String KEY_MESSAGE_CONTENT = "messagecontent";
    public static final String KEY_MESSAGE_TYPE = "messagetype";
    /**
     * Same column name as KEY_CALLER_ID; both refer to the callerid column, while KEY_CALL_ID
     * names the separate call_id column that sms_log uses.
     */
    public static final String KEY_MESSAGE_CALL_ID = "callerid";
    public static final String KEY_MESSAGE_DELIVERY_STATUS = "deliverystatus";

    //Group Entry
    public static final String KEY_GROUP_ID = "groupid";
    public static final String KEY_GROUP_NAME = "groupname";
    public static final String KEY_IS_CREATOR = "creator";         // 1 iS CREATOR, 0 IS NOT CREATOR
    public static final String KEY_IS_MEMBER = "member";         // 0 IS NOT MEMBER, 1 IS MEMBER
    public static final String KEY_TOP_UP_ID = "topupid";

    public static final String KEY_CALLER_ID = "callerid";
    public static final String KEY_CALL_ID = "call_id";

    /**
     * Column of sms_log that createSmsLog fills and that doesAPISMSExist and
     * updateSMSStatusBySenderRefId match on.
     */
    public static final String SENDER_REFERENCE_ID = "sender_ref_id";

    /**
     * These URIs serve here only as keys for ContentResolver.notifyChange; each write notifies the
     * URI of the table it changed, and group and group-message writes use MESSAGE_URI because
     * there is no group URI.
     */
    public static final Uri CALL_LOG_URI =
            Uri.parse("sqlite://dialer.example/log");
    public static final Uri SMS_LOG_URI =
            Uri.parse("sqlite://dialer.example/sms_log");
    public static final Uri SUBSCRIBER_URI =
            Uri.parse("sqlite://dialer.example/subscriber");
    public static final Uri MESSAGE_URI =
            Uri.parse("sqlite://dialer.example/messages");
    public static final Uri TOP_UP_LOG_URI =
            Uri.parse("sqlite://dialer.example/topuplog");
    public static final Uri DID_TABLE_URI = Uri.parse("sqlite://dialer.example/did_table");

    /**
     * Application context, used for the open-by-name connections, change notifications and
     * ContactEngine lookups.
     */
    private Context context;
    DataBaseOpenHelper dOpenHelper;
    /**
     * Connections opened once in the constructor; only the in-app purchase methods use
     * writableDatabase directly, and closeDbOpenHelper closes both.
     */
    private SQLiteDatabase readableDatabse;
    private SQLiteDatabase writableDatabase;
    /**
     * The shared instance; closeDbOpenHelper sets it back to null.
     */
    private static DataHelper instance = null;

    /**
     * Private so that instances come only from getInstance. The connections are opened eagerly, so
     * the first getInstance call pays for the database open and, through resetSubscriber, a
     * contacts pass over the subscriber table on the calling thread.
     */
    private DataHelper(Context context) {
        // Keeping the application context stops the long-lived singleton from holding on to the
        // Activity or Service that first asked for it.
        this.context = context.getApplicationContext();
        dOpenHelper = new DataBaseOpenHelper(context, DATABASE_NAME, DATABASE_VERSION);
        readableDatabse = dOpenHelper.getReadableDatabase();
        writableDatabase = dOpenHelper.getWritableDatabase();
        resetSubscriber();
    }

    /**
     * Closes both cached connections and the helper, then drops the singleton. Cursors and
     * references obtained earlier from this instance should not be used afterwards; callers get a
     * fresh instance from getInstance.
     */
    public void closeDbOpenHelper() {
        if (readableDatabse != null && readableDatabse.isOpen()) {
            readableDatabse.close();
        }
        if (writableDatabase != null && writableDatabase.isOpen()) {
            writableDatabase.close();
        }
        dOpenHelper.close();
        instance = null;
    }

    /**
     * Returns the shared instance, creating it with the given context on first use. Later calls
     * ignore their context argument.
     */
    public static DataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DataHelper(context);
        }
        return instance;
    }

    /**
     * Inserts one call-log row and notifies CALL_LOG_URI. The number is stored in the form
     * Util.translateNumberToSaveINCallLog returns, so queries and deletes by number must use that
     * same form. Errors are printed and swallowed, so callers cannot tell whether the row was
     * written.
     */
    public void createCallLog(CallLogEntry entry) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, Util.translateNumberToSaveINCallLog(entry.number));
            cv.put(KEY_TYPE, entry.type);
            cv.put(KEY_TIME, entry.time);
            cv.put(KEY_DURATION, entry.duration);
            cv.put(KEY_RECORDED_FILE_PATH, entry.recordedFilePath);
            cv.put(KEY_CONTENT, entry.content);
            // Type 4 rows start at status 0 and every other type at 1; getCallLogs(int) collapses
            // type 4 rows per number and moveDataFromCallLogToSMS later moves them into sms_log.
            if(entry.type == 4)
                cv.put(KEY_STATUS, (short)0);
            else
                cv.put(KEY_STATUS, (short)1);
            dOpenHelper.getWritableDatabase().insert(CALL_LOG_TABLE, null, cv);
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether sms_log already holds a row with this call id. createCallLogForBroadCast
     * stores a call id only for types 3 and 4, so other rows never match. A failed query yields
     * false.
     */
    public boolean doesMessageExist(String callId){
        Cursor cu = null;
        try{
            String sql = "SELECT "+ KEY_CALL_ID + " FROM " + SMS_LOG_TABLE + " where " + KEY_CALL_ID + " = ?";

            cu = dOpenHelper.getWritableDatabase().rawQuery(sql, new String[]{callId});

            if(cu == null){
                return false;
            }
            Log.i("notification-check","doesMessageExist cursor.getCount() = "+cu.getCount());
            return cu.getCount()>0;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * All sms_log rows, newest first by date. getCount makes the cursor run its query now, inside
     * the try, rather than at the caller's first move; the same call follows many queries below
     * for that reason. Returns null if the query throws.
     */
    public Cursor getSmsLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(SMS_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TIME,KEY_TYPE,KEY_CONTENT
                    },
                    null, null, null, null, KEY_TIME + " desc");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * Same as getSmsLogs but capped: limit is passed as the LIMIT string, so 20 yields at most the
     * 20 newest rows.
     */
    public Cursor getSmsLogs(int limit) {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(SMS_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TIME,KEY_TYPE,KEY_CONTENT},
                    null, null, null, null, KEY_TIME + " desc",limit+"");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * Groups sms_log by number, giving one row per contact, newest groups first, capped at limit.
     * Unlike getSmsLogs it also returns the sent-or-received flag, and it reads through a
     * connection opened by file name.
     */
    public Cursor getSmsLogsInThread(int limit) {
        Cursor cu = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            cu = sqLiteDatabase.query(SMS_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TIME,KEY_TYPE,KEY_CONTENT,KEY_SMS_SENT_OR_RECEIVED},
                    null, null, KEY_NUMBER, null, KEY_TIME + " desc",limit+"");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase!=null)
                sqLiteDatabase.close();
        }
        return cu;
    }

    /**
     * Looks the value up in the _id column, so it matches the ids createSmsLog builds with
     * generateID. Opens and closes its own connection; any error yields false.
     */
    public boolean doesSMSExist(String callId){
        Cursor cu = null;
        SQLiteDatabase sqLiteDatabase = null;
        try{

            sqLiteDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "SELECT "+ KEY_ID + " FROM " + SMS_LOG_TABLE + " where " + KEY_ID + " = ?";
            cu = sqLiteDatabase.rawQuery(sql, new String[]{callId});
            return cu.getCount()!=0;
        }catch(Exception e){
            e.printStackTrace();
        } finally{
            if (cu!=null)
                cu.close();
            if (sqLiteDatabase!=null)
                sqLiteDatabase.close();
        }
        return false;
    }

    /**
     * True when some sms_log row carries this sender reference, which createSmsLog stores only
     * when it is non-empty. Errors yield false.
     */
    public boolean doesAPISMSExist(String senderRefId){
        Cursor cu = null;
        SQLiteDatabase sqLiteDatabase = null;
        try{

            sqLiteDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "SELECT "+ KEY_ID + " FROM " + SMS_LOG_TABLE + " where " + SENDER_REFERENCE_ID + " = ?";
            cu = sqLiteDatabase.rawQuery(sql, new String[]{senderRefId});
            return cu.getCount()!=0;
        }catch(Exception e){
            e.printStackTrace();
        } finally{
            if (cu!=null)
                cu.close();
            if (sqLiteDatabase!=null)
                sqLiteDatabase.close();
        }
        return false;
    }


    /**
     * Writes a broadcast entry into sms_log rather than the call-log table, flags it with
     * sent_or_received 1 and notifies SMS_LOG_URI. moveDataFromCallLogToSMS uses it to copy type 4
     * call-log rows across.
     */
    public void createCallLogForBroadCast(SmsLogEntry entry) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, entry.number);
            cv.put(KEY_TYPE, entry.type);
            cv.put(KEY_TIME, entry.time);
            cv.put(KEY_CONTENT, entry.content);
            // Broadcasts (types 3 and 4) start with status 0, which getUnreadMessageCount and
            // getMessageNotificationFromCallLogTable count as unread. They also keep their call id
            // for doesMessageExist. Every other type starts at 1.
            if(entry.type == 3 || entry.type == 4) {
                cv.put(KEY_STATUS, (short) 0);
                cv.put(KEY_CALL_ID, entry.callId);
            }else {
                cv.put(KEY_STATUS, (short) 1);
            }
            cv.put(KEY_SMS_SENT_OR_RECEIVED, (short) 1);
            dOpenHelper.getWritableDatabase().insert(SMS_LOG_TABLE, null, cv);
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one sms_log row whose _id comes from generateID; the id is also written back into
     * entry.id so the caller can refer to this row afterwards, for example through doesSMSExist or
     * deleteSMSLogsByDelimitedIDs.
     */
    public void createSmsLog(SmsLogEntry entry) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, entry.number);
            Log.d("CreateSMS", "createSmsLog: " + entry.id);
            entry.id = generateID(entry);
            // In sms_log the type column holds entry.status, not a message kind.
            // updateSMSStatusBySenderRefId later writes status codes into this same column.
            cv.put(KEY_TYPE, entry.status);
            cv.put(KEY_TIME, entry.time);
            Log.d("CreateSMS", "createSmsLog: generatedid" + entry.id);
            cv.put(KEY_ID, entry.id);
            Log.d("CreateSMS", "createSmsLog: " + entry.status);
            cv.put(KEY_CONTENT, entry.content);
            cv.put(KEY_SMS_SENT_OR_RECEIVED, entry.sentOrReceived);
            // For any other sentOrReceived value this insert leaves the status column unset, so it
            // takes the column's default.
            if(entry.sentOrReceived == 0)
                cv.put(KEY_STATUS, (short)1);
            // Rows without a sender reference never match doesAPISMSExist or
            // updateSMSStatusBySenderRefId.
            if(!TextUtils.isEmpty(entry.senderRefId))
                cv.put(SENDER_REFERENCE_ID, entry.senderRefId);
            dOpenHelper.getWritableDatabase().insert(SMS_LOG_TABLE, null, cv);
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row id by adding the entry's number, parsed as a long, to its timestamp. Example:
     * time 5000 and number "0123" parse to 123, giving 5123. Long.parseLong also accepts a leading
     * plus sign. A number that is not all digits instead gets time plus a random value from 0 to
     * 30.
     */
    private long generateID(SmsLogEntry entry) {
        long datetime = entry.time;
        long number;
        try {
            number = Long.parseLong(entry.number);
            Log.d(TAG, "generateID: " + number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            //Add some randomness if number is only string.
            Random rand = new Random();
            // nextInt(31) returns 0 to 30 inclusive, so two non-numeric entries with the same time
            // can still end up with the same id.
            int n = rand.nextInt(31);
            return datetime + n;
        }
        return datetime + number;
    }

    /**
     * All subscribers, ordered by presencestate ascending and then by name ignoring case. Unlike
     * the array-filtered queries below, it includes the image hash column.
     */
    public Cursor getSubsciber() {
        Cursor cu = null;
        try {
            cu =
                    dOpenHelper.getReadableDatabase().rawQuery(
                            "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC",
                            null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }
    /**
     * Walks every subscriber row and calls updateSubscriberName for each one, rewriting its name,
     * contact id and lookup key from the device contacts. Called by resetSubscriber during
     * construction.
     */
    public void checkValidityOfSubscriberNames(){
        Cursor cursor = getSubsciber();
        if(cursor!=null){
            if(cursor.moveToFirst()){
                do{
                    String number = cursor.getString(cursor.getColumnIndex(KEY_NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
                    String nameFromContact = ContactEngine.getContactNamefromNumber(context, number);
                    if(name!=null && !name.equalsIgnoreCase(nameFromContact)) {
                    }
                    updateSubscriberName(number);
                }while(cursor.moveToNext());
            }
        }
    }

    /**
     * Collects the number column (index 1 of the query) of every subscriber row; the list is empty
     * when there are none or the query fails.
     */
    public ArrayList<String> getSubsciberNumbers() {
        ArrayList<String> numberList = new ArrayList<String>();
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().rawQuery("SELECT _id, number from subscriber", null);
            if (cu.getCount()>0 && cu.moveToFirst()) {
                do
                    numberList.add(cu.getString(1));
                while(cu.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu!= null) {
                cu.close();
            }
        }
        return numberList;
    }

    /**
     * Adds a subscriber unless a row with exactly this number exists. _id is set to the device
     * contact id for the number, the name to the contact's name or an empty string, the presence
     * note to a single space and the lookup key from ContactEngine; presence state is not written
     * here. Notifies SUBSCRIBER_URI.
     */
    public void createSubscriber(String number) {
        if(checkForSubscriberNumber( number)) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, number);
            cv.put(KEY_ID, ContactEngine.getContactIDFromNumber(context,number));
            String name = ContactEngine.getContactNamefromNumber(context, number);
            cv.put(KEY_NAME, name == null ? "" : name);
            cv.put(KEY_PRESENCE_NOTE, " ");
            String lookupKey = ContactEngine.getContactLookupKey(context, number);
            cv.put(KEY_PHONE_LOOKUP, lookupKey);
            dOpenHelper.getWritableDatabase().insert(SUBSCRIBER_TABLE, null, cv);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.i("datahelper", "subsciber added " + number);
        } catch (Exception e) {
            e.printStackTrace();
        }
	
    }

    /**
     * Stores a group with its member numbers in the number column, which getGroupNumbers later
     * splits on semicolons, and marks the local user as a member. An empty name becomes "Group".
     * replace means a row that clashes with an existing unique key is swapped out instead of
     * rejected.
     */
    public void createGroup(String token,String groupID, String groupname, String groupnumbers, int creator) {
        String str =groupname;
        if(str.length()==0) str = "Group";
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, groupnumbers);
            cv.put(KEY_GROUP_ID, groupID);
            cv.put(KEY_GROUP_NAME, str);
            cv.put(KEY_IS_CREATOR, creator);
            cv.put(KEY_IS_MEMBER, 1);
            dOpenHelper.getWritableDatabase().replace(GROUP_TABLE, null, cv);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
            Log.i("datahelper", "group added "+ str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every column of the group row matching groupID, including the creator and member
     * flags; nothing is inserted when no row matches. An empty name becomes "Group", as in
     * createGroup.
     */
    public void updateGroup(String callerID, String groupID, String groupname, String numbers, int creator, int member) {
        String str =groupname;
        if(str.length()==0) str = "Group";
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, numbers);
            cv.put(KEY_GROUP_ID, groupID);
            cv.put(KEY_GROUP_NAME, str);
            cv.put(KEY_IS_CREATOR, creator);
            cv.put(KEY_IS_MEMBER, member);

            dOpenHelper.getWritableDatabase().update(GROUP_TABLE, cv, KEY_GROUP_ID + "=?",new String[]{groupID});
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
            Log.i("datahelper", "group added "+ str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores a group-chat notice through createGroupMessageLog with number "system", type 2, the
     * current time and the token as caller id. Its notification value of 1 keeps it out of
     * getGroupMessageNotification, which counts only notification 0.
     */
    public void createSystemMessage(String token,String groupID, String message){
        MessageEntry entry = new MessageEntry();
        entry.number = "system";
        entry.groupId = groupID;
        entry.type = 2;
        entry.time = System.currentTimeMillis();
        entry.content = message;
        entry.callerId = token;
        entry.status = 1;//notification

        createGroupMessageLog(entry);
    }


    /**
     * Sets the member flag of the matching group row, using its own connection opened by file name
     * and closed in finally.
     */
    public void changeGroupMemberShipStatus(String groupID,int memberShip){
        SQLiteDatabase mDatabase = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_GROUP_ID, groupID);
            cv.put(KEY_IS_MEMBER,memberShip);
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.update(GROUP_TABLE, cv,KEY_GROUP_ID +" = ?",new String[]{groupID});
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }



    /**
     * Renames the group; the name is written as given, without createGroup's empty-name fallback.
     */
    public void updateGroupName(String groupID, String groupname) {
        SQLiteDatabase mDatabase = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_GROUP_ID, groupID);
            cv.put(KEY_GROUP_NAME, groupname);
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.update(GROUP_TABLE, cv,KEY_GROUP_ID +" = ?",new String[]{groupID});
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();

        }
    }

    /**
     * Replaces the stored member string and returns the number of rows the update touched: 0 when
     * the group is unknown or the update fails.
     */
    public int updateGroupMembers(String groupID, String numbers) {
        SQLiteDatabase mDatabase = null;
        int rowCount = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_GROUP_ID, groupID);
            cv.put(KEY_NUMBER, numbers);
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            rowCount = mDatabase.update(GROUP_TABLE, cv,KEY_GROUP_ID +" = ?",new String[]{groupID});
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
        return rowCount;
    }

    /**
     * Name from the first group row with this id, or null when none exists or the query fails.
     */
    public String getGroupName(String groupID) {
        String groupname = null;
        Cursor cu = null;
        try {
            String sql = "SELECT "+ KEY_GROUP_NAME + " FROM " + GROUP_TABLE + " where " + KEY_GROUP_ID + " = ?";
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{groupID});
            int count = (cu!=null)?cu.getCount():0;
            cu.moveToFirst();
            if(count>0) groupname = cu.getString(0);
            cu.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupname;
    }

    /**
     * Returns the stored creator flag, or 0 when the group has no row or the query throws.
     */
    public int checkIfCreator(String groupID) {
        int isCreator = 0;
        Cursor cu = null;
        try {
            String sql = "SELECT "+ KEY_IS_CREATOR + " FROM " + GROUP_TABLE + " where " + KEY_GROUP_ID + " = ?";
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{groupID});
            int count = (cu!=null)?cu.getCount():0;
            cu.moveToFirst();
            if(count==0)return 0;//group not found, you will with safety not be creator
            isCreator = cu.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCreator;
    }

    /**
     * Returns the stored member flag, or 0 when the group has no row or the query throws.
     */
    public int checkIfMember(String groupID) {
        int isMember = 0;
        Cursor cu = null;
        try {
            String sql = "SELECT "+ KEY_IS_MEMBER + " FROM " + GROUP_TABLE + " where " + KEY_GROUP_ID + " = ?";
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{groupID});
            int count = (cu!=null)?cu.getCount():0;
            cu.moveToFirst();
            if(count==0)return 0;//group not found, you will with safety not be member
            isMember = cu.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMember;
    }


    /**
     * Returns the raw member string stored for the group, or null when there is no row.
     */
    public String getConcatedGroupNumbers(String groupID) {
        String numbers = null;
        Cursor cu = null;
        try {
            String sql = "SELECT "+ KEY_NUMBER + " FROM " + GROUP_TABLE + " where " + KEY_GROUP_ID + " = ?";
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{groupID});
            if(cu==null)return null;
            int count = cu.getCount();
            cu.moveToFirst();
            if(count>0) numbers = cu.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numbers;
    }

    /**
     * Splits the stored member string on semicolons: "A;B;C" becomes three entries, and "A;B;"
     * becomes two because split drops trailing empty strings. Returns null when the group is
     * unknown or the query fails.
     */
    public String[] getGroupNumbers(String groupID) {
        String[] groupNumbers = null;
        Cursor cu = null;
        try {
            String sql = "SELECT "+ KEY_NUMBER + " FROM " + GROUP_TABLE + " where " + KEY_GROUP_ID + " = ?";
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{groupID});
            if (cu != null && cu.getCount()>0) {
                cu.moveToFirst();
                String groupNumbersDelimited = cu.getString(0);
                groupNumbers = groupNumbersDelimited.split(";");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupNumbers;
    }



    /**
     * Inserts a one-to-one message unless checkForMessage finds one with the same caller id,
     * number and content, so a repeated delivery is stored once. entry.status goes into the
     * notification column, and received is stamped with the current time, which
     * getMessages(String, int) sorts by. checkForMessage picks its table from entry.groupId, so
     * the duplicate check runs against group_messages when groupId is set.
     */
    public void createMessageLog(MessageEntry entry) {
        if(checkForMessage(entry)) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, entry.number);
            cv.put(KEY_TIME, entry.time);
            cv.put(KEY_NOTIFICATION, entry.status);
            cv.put(KEY_MESSAGE_CONTENT, entry.content);
            cv.put(KEY_MESSAGE_TYPE, entry.type);
            cv.put(KEY_MESSAGE_CALL_ID, entry.callerId);
            cv.put(KEY_MESSAGE_DELIVERY_STATUS, entry.delivery_status);
            cv.put(KEY_RECV_TIME, System.currentTimeMillis());
            // replace, so a row clashing on a unique key overwrites the stored one; the returned
            // row id, or -1, is only logged.
            long count = dOpenHelper.getWritableDatabase().replace(MESSAGE_TABLE, null, cv);
            Log.d("message inserted",""+count);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Group counterpart of createMessageLog: the same duplicate check and columns plus the group
     * id, written to group_messages.
     */
    public void createGroupMessageLog(MessageEntry entry) {  //create group message
        if(checkForMessage(entry)) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, entry.number);
            cv.put(KEY_TIME, entry.time);
            cv.put(KEY_NOTIFICATION, entry.status);
            cv.put(KEY_MESSAGE_CONTENT, entry.content);
            cv.put(KEY_MESSAGE_TYPE, entry.type);
            cv.put(KEY_GROUP_ID, entry.groupId);
            cv.put(KEY_MESSAGE_CALL_ID, entry.callerId);
            cv.put(KEY_MESSAGE_DELIVERY_STATUS, entry.delivery_status);
            cv.put(KEY_RECV_TIME, System.currentTimeMillis());
            long count = dOpenHelper.getWritableDatabase().replace(GROUP_MESSAGE_TABLE, null, cv);
            Log.d("message inserted",""+count);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the conversation list: one row per number from messages and one per group id from
     * group_messages, each with its highest _id and latest date. One-to-one rows carry a null
     * groupid, which lets a reader tell the two kinds apart. UNION also drops rows identical in
     * every column, and the final ORDER BY sorts the merged list newest first.
     */
    public Cursor getCombinedMessageLogs() {
        String sql = "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, Max(date) as date FROM messages GROUP BY number HAVING messages."+KEY_TIME+" = max(messages."+KEY_TIME+")" +
                " UNION " +
                "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages."+KEY_TIME+" = max(group_messages."+KEY_TIME+") ORDER BY date DESC";
        Cursor cu = null;
        try {
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;
    }

    /**
     * Group-only form of the second half of getCombinedMessageLogs.
     */
    public Cursor getGroupMessageLogs() {
        String sql = "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages."+KEY_TIME+" = max(group_messages."+KEY_TIME+") ORDER BY date DESC";
        Cursor cu = null;
        try {
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;
    }

    /**
     * One-to-one form: one row per number, newest conversation first.
     */
    public Cursor getMessageLogs() {
        String sql = "SELECT Max(_id) as _id, number, messagecontent, messagetype, Max(date) as date FROM messages GROUP BY number HAVING messages."+KEY_TIME+" = max(messages."+KEY_TIME+") ORDER BY date DESC";
        Cursor cu = null;
        try {
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;
    }
    /**
     * Finds conversations whose number or content contains the search text, one row per number.
     * The text is wrapped as %text%, so "55" matches the number "01555" and any message mentioning
     * 55; a % or _ typed by the user acts as a wildcard. Each row reports its earliest matching
     * date through Min(date), and rows sort by that date descending.
     */
    public Cursor SearchMessage(String searchstring) {
        String sql = "SELECT Max(_id) as _id, number, messagecontent, messagetype, Min(date) as date FROM messages where messages.number like ? OR messages."+KEY_MESSAGE_CONTENT+" like ? GROUP BY number ORDER BY date DESC";
        Cursor cu = null;
        try {
            String pattern = "%" + searchstring + "%";
            cu = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{pattern, pattern});
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;

    }


    /**
     * All messages with this exact number, oldest first by date, including delivery status.
     */
    public Cursor getMessages(String plainNumber) {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(MESSAGE_TABLE,
                    new String[] {KEY_ID, KEY_NUMBER, KEY_TIME, KEY_MESSAGE_CONTENT,KEY_MESSAGE_TYPE, KEY_MESSAGE_DELIVERY_STATUS},
                    KEY_NUMBER +" =?", new String[]{plainNumber}, null, null, KEY_TIME + " ASC");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * The newest limit messages for the number, returned oldest first. The inner query keeps the
     * top limit rows by date, then the outer query re-sorts them by received time. Example: with
     * 100 stored messages and limit 20, the 20 latest by date come back in the order they were
     * received.
     */
    public Cursor getMessages(String plainNumber,int limit) {
        Cursor cursor = null;
        try {
            String sql ="select * from (select * from "+MESSAGE_TABLE+" " +
                    "where "+KEY_NUMBER+"=?" +
                    " order by "+KEY_TIME+" desc limit "+limit+") as t order by "+KEY_RECV_TIME+" asc";
            cursor = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{plainNumber});
            if (cursor!=null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same windowing as getMessages(String, int), applied to group_messages by group id.
     */
    public Cursor getGroupMessages(String plainGroup,int limit) {
        Cursor cursor = null;
        try {
            String sql ="select * from (select * from "+GROUP_MESSAGE_TABLE+" " +
                    "where "+KEY_GROUP_ID+"=?" +
                    " order by "+KEY_TIME+" desc limit "+limit+") as t order by "+KEY_RECV_TIME+" asc";
            cursor = dOpenHelper.getReadableDatabase().rawQuery(sql, new String[]{plainGroup});
            if (cursor!=null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Number of the most recent call-log row, or an empty string when the table is empty. The
     * LIMIT rides on the orderBy argument. There is no catch, so a query error reaches the caller,
     * while the finally still closes the cursor.
     */
    public String getLastDialerNumber() {
        Cursor c = null;
        try {
            c =
                    dOpenHelper
                            .getWritableDatabase()
                            .query(CALL_LOG_TABLE, new String[] { KEY_NUMBER }, null, null, null, null,
                                    KEY_TIME + " desc limit 1");
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            if (c != null) c.close();
        }

        return "";
    }


    /**
     * True when the table chosen by entry.groupId (messages when it is empty, group_messages
     * otherwise) already holds a row with the same caller id, number and content. A failed query
     * yields false, so the insert then goes ahead.
     */
    public boolean checkForMessage(MessageEntry entry) {
        boolean blRet = false;
        Cursor c = null;
        try {
            c =
                    dOpenHelper
                            .getWritableDatabase()
                            .query(TextUtils.isEmpty(entry.groupId) ? MESSAGE_TABLE : GROUP_MESSAGE_TABLE, new String[] { KEY_ID },
                                    KEY_MESSAGE_CALL_ID +" =? and "+KEY_NUMBER+" =? and "+KEY_MESSAGE_CONTENT+" =?",
                                    new String[] { entry.callerId, entry.number, entry.content }, null,
                                    null, null);
            if (c.getCount() > 0) {
                blRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return blRet;
    }

    /**
     * Matches a subscriber that has the device contact's lookup key and whose stored number is a
     * suffix match in either direction. Example: stored "8801700000004" and input "01700000004"
     * match through number LIKE '%01700000004'; input "+8801700000004" matches through the input
     * LIKE '%' || number. An empty input returns false before any lookup; a failed query also
     * returns false.
     */
    public boolean checkForSubscriberNumberAndKey(String number) {
        if(number.length()==0) return false;
        boolean blRet = false;
        Cursor c = null;
        String lookupKey = ContactEngine.getContactLookupKey(context, number);
        try {
            c =
                    dOpenHelper
                            .getWritableDatabase()
                            .query(SUBSCRIBER_TABLE, new String[] { KEY_ID },
                                    KEY_PHONE_LOOKUP +" =? and ("+KEY_NUMBER+" like ? OR ? like '%' || "+KEY_NUMBER+")",
                                    new String[] { lookupKey, "%" + number, number }, null,
                                    null, null);
            if (c.getCount() > 0) {
                blRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return blRet;
    }



    /**
     * Delegates to checkForSubscriberNumberAndKey, so a match needs both the contact lookup key
     * and the suffix match on the number.
     */
    public boolean checkForSubscriber(String phoneNumber) {
        return checkForSubscriberNumberAndKey(phoneNumber);
    }

    /**
     * True when any subscriber row has this lookup key, whatever its number.
     */
    public boolean checkForSubscriberLookUp(String lookupKey) {
        boolean blRet = false;
        Cursor c = null;
        try {
            c =
                    dOpenHelper
                            .getWritableDatabase()
                            .query(SUBSCRIBER_TABLE, new String[] { KEY_ID },
                                    KEY_PHONE_LOOKUP +" =?", new String[] { lookupKey }, null,
                                    null, null);
            if (c.getCount() > 0) {
                blRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return blRet;
    }

    /**
     * Returns the number as stored for the same contact, using the lookup-key and two-way suffix
     * match of checkForSubscriberNumberAndKey, or the input unchanged when nothing matches.
     * Example: input "01700000004" returns "8801700000004" if that is the stored row; with several
     * matches the first row wins.
     */
    public String getSubscribedNumber(String phoneNumber) {
        String lookUpKey = ContactEngine.getContactLookupKey(context, phoneNumber);
        String subscribedNumber = null;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getWritableDatabase().query(
                    SUBSCRIBER_TABLE,
                    new String[] { KEY_ID, KEY_NUMBER},
                    KEY_PHONE_LOOKUP + " =?" + " and ("
                            + KEY_NUMBER + " like ? OR ? like '%' || " + KEY_NUMBER + ")",
                    new String[] { lookUpKey, "%" + phoneNumber, phoneNumber }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                subscribedNumber = cursor.getString(cursor.getColumnIndex(KEY_NUMBER));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subscribedNumber!=null?subscribedNumber:phoneNumber;
    }

    /**
     * Subscribers whose number is not among arr_numbers. The loop writes one placeholder per
     * number, so three numbers give "(?, ?, ?)", and the array is bound to them in order.
     */
    public Cursor getSubsciber(String[] arr_numbers) {
        Cursor cu = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for(int i=0; i<arr_numbers.length;i++){
                if(i==0){
                    sb.append("?");
                }else
                sb.append(", ").append("?");
            }
            sb.append(")");
            cu = dOpenHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber "
                    + "WHERE number NOT IN " + sb.toString() +" "
                    + "ORDER BY presencestate ASC, name ASC", arr_numbers);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * True when a group row with exactly this id exists; a failed query yields false.
     */
    public boolean checkForGroup(String groupID) {
        boolean blRet = false;
        Cursor c = null;
        try {
            c =
                    dOpenHelper
                            .getWritableDatabase()
                            .query(GROUP_TABLE, new String[] {KEY_GROUP_ID },
                                    KEY_GROUP_ID +" =?", new String[] { groupID }, null,
                                    null, null);
            if (c.getCount() > 0) {
                blRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return blRet;
    }
    /**
     * Exact number match, unlike the suffix match of checkForSubscriberNumberAndKey;
     * createSubscriber relies on it to skip numbers already stored.
     */
    public boolean checkForSubscriberNumber(String number) {
        boolean blRet = false;
        Cursor c = null;
        try {
            c =
                    dOpenHelper
                            .getWritableDatabase()
                            .query(SUBSCRIBER_TABLE, new String[] { KEY_ID },
                                    KEY_NUMBER +" =?", new String[] { number }, null,
                                    null, null);
            if (c.getCount() > 0) {
                blRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return blRet;
    }

    /**
     * Sets presence state and note for the row with exactly this number; nothing is created when
     * the number is not a subscriber.
     */
    public void updateSubscriber(String number, int presencestate, String presencenote) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, number);
            cv.put(KEY_PRESENCE_STATE,presencestate);
            cv.put(KEY_PRESENCE_NOTE, presencenote);
            dOpenHelper.getWritableDatabase().update(SUBSCRIBER_TABLE, cv, KEY_NUMBER + "=?", new String[]{number});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Refreshes contact id, name (an empty string when the contact has none) and lookup key for
     * the row with this number, then notifies both the subscriber and message URIs.
     */
    private void updateSubscriberName(String  number) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_ID, ContactEngine.getContactIDFromNumber(context,number));
            String name = ContactEngine.getContactNamefromNumber(context, number);
            cv.put(KEY_NAME, name == null ? "" : name);
            String lookupKey = ContactEngine.getContactLookupKey(context, number);
            cv.put(KEY_PHONE_LOOKUP, lookupKey);
            dOpenHelper.getWritableDatabase().update(SUBSCRIBER_TABLE, cv, KEY_NUMBER + "=?", new String[]{number});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores a new image hash and refreshes the subscriber's contact id and lookup key, resetting
     * the presence note to a single space. Uses its own connection and logs how many rows changed;
     * 0 means the number is not a subscriber.
     */
    public void updateSubscriber(String  number, String imageHash) {
        SQLiteDatabase database = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NUMBER, number);
            cv.put(KEY_ID, ContactEngine.getContactIDFromNumber(context,number));
            cv.put(KEY_PRESENCE_NOTE, " ");
            String lookupKey = ContactEngine.getContactLookupKey(context, number);
            cv.put(KEY_PHONE_LOOKUP, lookupKey);
            cv.put(KEY_SUBSCRIBER_IMAGE,imageHash);
            database = context.openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
            int rows = database.update(SUBSCRIBER_TABLE, cv, KEY_NUMBER + " = ?", new String[]{number});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.i("SubscriberUpdate","subsciber updated " + number +" rows affected "+rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null)
                database.close();

        }
    }

    /**
     * Stored image hash for the exact number, or null when no row exists, the column is null, or
     * the query fails.
     */
    public String getSubscriberHash(String  number) {
        Cursor cursor = null;
        try {
            cursor = this.dOpenHelper.getReadableDatabase().query(SUBSCRIBER_TABLE, new String[]{KEY_SUBSCRIBER_IMAGE}, "number=?", new String[]{number}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(DataHelper.KEY_SUBSCRIBER_IMAGE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When the IM flag of SIPProvider.getStunInfo() is not set, returns without touching anything.
     * Otherwise refreshes every subscriber's contact data first, then sets presencestate to 4 on
     * every row, since "1=1" matches all rows. The constructor calls this, so each new instance
     * starts with all subscribers at state 4.
     */
    public void resetSubscriber() {
        if (!SIPProvider.getStunInfo().IM) {
            return;
        }
        Log.i("database", "hello there");
        this.checkValidityOfSubscriberNames();
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_PRESENCE_STATE, 4);
            int affectedRowCount = dOpenHelper.getWritableDatabase().update(SUBSCRIBER_TABLE, cv, "1=1", null);
            Log.i("database","hello there" + affectedRowCount);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns 1 when a subscriber row with this exact number exists and 0 otherwise; the selected
     * presence value is not read.
     */
    public int getSubscriptionStateByNumber(String number) {
        int subscriptionState = 0;
        Cursor cursor = null;
        try {
            cursor =
                    dOpenHelper
                            .getReadableDatabase()
                            .rawQuery(
                                    "select "+KEY_PRESENCE_STATE+"  from "+SUBSCRIBER_TABLE+
                                            " where "+KEY_NUMBER+"=?",
                                    new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                subscriptionState =1 ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return subscriptionState;
    }

    /**
     * Stored presence state for the exact number, or 0 when no row matches or the query fails.
     */
    public int getPresenceStateByNumber(String number) {
        int presenceStatus = 0;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select " + KEY_PRESENCE_STATE + "  from " + SUBSCRIBER_TABLE + " where " + KEY_NUMBER + "=?",
                    new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                presenceStatus = cursor.getInt(cursor.getColumnIndex(KEY_PRESENCE_STATE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presenceStatus;
    }

    /**
     * Deletes subscriber rows with exactly this number and notifies SUBSCRIBER_URI.
     */
    public void deleteSubscriber(String phoneNumber) {
        try {
            SQLiteDatabase mdb = dOpenHelper.getWritableDatabase();
            getSubsciber().getCount();
            mdb.delete(SUBSCRIBER_TABLE, KEY_NUMBER + " = ?",
                    new String[]{phoneNumber});
            getSubsciber().getCount();
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets notification to 1 on every message with this number, which drops them from
     * getMessageNotification and getMessageNotificationCount, since those count notification 0
     * only.
     */
    public void updateMessageNotification(String number) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NOTIFICATION,(short) 1);
            dOpenHelper.getWritableDatabase().update(MESSAGE_TABLE, cv, KEY_NUMBER + "=?", new String[]{number});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group form: marks every message of the group with notification 1, clearing them from
     * getGroupMessageNotification.
     */
    public void updateGroupMessageNotification(String groupID) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NOTIFICATION,(short) 1);
            dOpenHelper.getWritableDatabase().update(GROUP_MESSAGE_TABLE, cv, KEY_GROUP_ID + "=?", new String[]{groupID});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts messages for the number with type 1 and notification 0. count over the notification
     * column skips nulls, so rows with a null notification are not counted.
     */
    public int getMessageNotification(String phoneNumber) {
        int unreadcount = 0;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select count("+KEY_NOTIFICATION+") as cnt from " + MESSAGE_TABLE + " where " + KEY_NUMBER + "=? and "+KEY_MESSAGE_TYPE+" =1 and " +KEY_NOTIFICATION+" =0",new String[]{phoneNumber});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadcount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return unreadcount;
    }

    /**
     * Counts group messages with notification 0 and any type except 0; createSystemMessage's type
     * 2 rows qualify by type but are stored with notification 1.
     */
    public int getGroupMessageNotification(String groupID) {
        int unreadcount = 0;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select count("+KEY_NOTIFICATION+") as cnt from " + GROUP_MESSAGE_TABLE + " where " + KEY_GROUP_ID + "=? and "+KEY_MESSAGE_TYPE+" <>0 and " +KEY_NOTIFICATION+" =0",new String[]{groupID});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadcount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return unreadcount;
    }

    /**
     * Count across all numbers, under the same type 1 and notification 0 rule as
     * getMessageNotification.
     */
    public int getMessageNotificationCount() {
        int unreadcount = 0;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select count("+KEY_NOTIFICATION+") as cnt from " + MESSAGE_TABLE + " where " +KEY_MESSAGE_TYPE+" =1 and " +KEY_NOTIFICATION+" =0",null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadcount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return unreadcount;
    }

    /**
     * Adds the one-to-one count and the group count. Each half of the UNION ALL yields exactly one
     * row, so the cursor holds two rows: the first is read, then moveToNext reaches the second.
     * Example: 3 unread one-to-one and 2 unread group messages return 5.
     */
    public int getCombinedMessageNotificationCount() {
        int unreadcount = 0;
        Cursor cursor = null;
        try {
            // UNION ALL keeps both count rows even when they are equal
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select count("+KEY_NOTIFICATION+") as cnt from " + MESSAGE_TABLE + " where " +KEY_MESSAGE_TYPE+" =1 and " +KEY_NOTIFICATION+" =0 UNION ALL " +
                            "select count("+KEY_NOTIFICATION+") as cnt from " + GROUP_MESSAGE_TABLE + " where " +KEY_MESSAGE_TYPE+" <>0 and " +KEY_NOTIFICATION+" =0",
                    null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadcount = cursor.getInt(cursor.getColumnIndex("cnt"));
                cursor.moveToNext();
                unreadcount+= cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return unreadcount;
    }



    /**
     * True when any subscriber row has notification 1.
     */
    public boolean checkForIncomingMessage() {
        boolean blRet = false;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper
                    .getReadableDatabase()
                    .rawQuery(
                            "select "+KEY_NOTIFICATION+"  from "+SUBSCRIBER_TABLE+
                                    " where "+KEY_NOTIFICATION+"=1",
                            null);
            if (cursor.getCount() > 0) {
                blRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return blRet;
    }


    /**
     * All top-up rows, newest first.
     */
    public Cursor getTopUpLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(TOP_UP_LOG_TABLE,
                    new String[] {KEY_ID,KEY_TOP_UP_ID,KEY_NUMBER,KEY_AMOUNT,KEY_STATUS,KEY_TIME},
                    null, null, null, null, KEY_TIME + " desc");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }


    /**
     * Inserts a top-up row with its id, number, amount, time and status, then notifies
     * TOP_UP_LOG_URI.
     */
    public void createTopUpLog(TopUpLogEntry entry) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_TOP_UP_ID, entry.topupid);
            cv.put(KEY_NUMBER,entry.number);
            cv.put(KEY_AMOUNT,entry.amount);
            cv.put(KEY_TIME, entry.time);
            cv.put(KEY_STATUS,entry.status);
            dOpenHelper.getWritableDatabase().insert(TOP_UP_LOG_TABLE, null, cv);
            context.getContentResolver().notifyChange(TOP_UP_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Top-up ids whose status is 2 or 3. The array is sized from getCount before filling, so it is
     * empty when none match; null comes back only when the query fails before the array is made.
     */
    public String[] getPendingTopUpID() {
        String[] topuplist = null;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("SELECT " +KEY_TOP_UP_ID+" from " +
                    TOP_UP_LOG_TABLE+" WHERE " +KEY_STATUS+"=2 or " +KEY_STATUS+"=3",
                    null);
            topuplist = new String[cursor.getCount()];
            if(cursor.moveToFirst()){
                int i=0;
                do{
                    topuplist[i++]=cursor.getString(0);
                }while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) cursor.close();
        }
        return topuplist;
    }

    /**
     * Sets the status of top-up rows with this id. The id is an int concatenated into the where
     * clause, so no bind argument is needed.
     */
    public void updateTopUpLog(int topupID, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_TOP_UP_ID, topupID);
            cv.put(KEY_STATUS,status);
            dOpenHelper.getWritableDatabase().update(TOP_UP_LOG_TABLE, cv, KEY_TOP_UP_ID +"="+topupID, null);
            context.getContentResolver().notifyChange(TOP_UP_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Every call-log row, newest first; "1=1" selects all rows.
     */
    public Cursor getCallLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, "1=1",
                    null, null, null, KEY_TIME + " desc");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * Up to callCount call-log rows whose type is not 3, newest first; deleteVoipCallLogs removes
     * the same set.
     */
    public Cursor getVOIPhCallLogs(int callCount) {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, KEY_TYPE+ " != 3",
                    null, null, null, KEY_TIME + " desc",""+callCount);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * Up to total rows with type 3, newest first; the complement of getVOIPhCallLogs.
     */
    public Cursor getCallThroughCallLogs(int total) {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, KEY_TYPE+ " = 3",
                    null, null, null, KEY_TIME + " desc",""+total);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }


    /**
     * Merges type 4 rows, collapsed by GROUP BY number and type to one row per number, with every
     * other row ungrouped. ORDER BY and LIMIT 50 apply to the whole UNION ALL, so at most 50 rows
     * come back, newest first. Example: five type 4 rows from two numbers plus 60 other calls give
     * two grouped rows and 60 others, cut to the newest 50.
     */
    public Cursor getCallLogs(int num) {
        Cursor cu = null;
        try {
            String sql = "SELECT "+KEY_ID+", "+KEY_NUMBER+", "+KEY_TYPE+", " +
                    KEY_TIME+", "+KEY_DURATION+", "+KEY_CONTENT+" FROM "+CALL_LOG_TABLE+" WHERE "+KEY_TYPE+" = 4 GROUP BY number, "+KEY_TYPE+"  " +
                    "UNION ALL SELECT "+KEY_ID+", "+KEY_NUMBER+", "+KEY_TYPE+", "+KEY_TIME+", "+KEY_DURATION+", "+KEY_CONTENT+" FROM "+CALL_LOG_TABLE+" WHERE "+KEY_TYPE+" <> 4 ORDER BY date desc LIMIT 50";
            cu = dOpenHelper.getWritableDatabase().rawQuery(sql, null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * At most the 150 newest call-log rows; the limit is carried on the orderBy string, and the
     * projection includes name.
     */
    public Cursor getRecent150CallLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NAME,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, "1=1",
                    null, null, null, KEY_TIME+" desc limit 150");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;
    }






    /**
     * Call-log rows with type 2, newest first.
     */
    public Cursor getMissedCallLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NAME,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, KEY_TYPE + " = 2",
                    null, null, null, KEY_TIME + " desc");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }
    /**
     * Call-log rows with type 0, newest first.
     */
    public Cursor getDialedCallLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NAME,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, KEY_TYPE + " = 0",
                    null, null, null, KEY_TIME + " desc");

            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }


    /**
     * Call-log rows with type 1, newest first.
     */
    public Cursor getReceivedCallLogs() {
        Cursor cu = null;
        try {
            cu = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NAME,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION}, KEY_TYPE + " = 1",
                    null, null, null, KEY_TIME + " desc");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }






    /**
     * True when ContactEngine returns a positive contact id for the number.
     */
    public boolean checkForPhoneNumber(String phoneNumber) {
        if(ContactEngine.getContactIDFromNumber(context, phoneNumber)>0)
            return true;
        else
            return false;
    }


    /**
     * Writes test rows for two fixed numbers; the extra increment inside the loop means each pass
     * writes two rows. Times step back one day per row (24*60*60*1000 ms) and types cycle 0, 1, 2
     * from the counter. Example: num 4 writes types 0, 1, 2, 0 dated 4, 3, 2 and 1 days ago; an
     * odd num writes num+1 rows.
     */
    public void createDummyCallLog(int num) {
        try {
            SQLiteDatabase mdb = dOpenHelper.getWritableDatabase();
            for(int ncounter =0; ncounter<num; ncounter++){
                ContentValues cv = new ContentValues();
                cv.put(KEY_NUMBER,"01700000001");
                cv.put(KEY_TYPE,ncounter%3);
                cv.put(KEY_TIME, System.currentTimeMillis()-(num-ncounter)*24*60*60*1000);
                cv.put(KEY_DURATION, 558);
                mdb.insert(CALL_LOG_TABLE, null, cv);

                ncounter++;

                cv = new ContentValues();
                cv.put(KEY_NUMBER,"01700000002");
                cv.put(KEY_TYPE,ncounter%3);
                cv.put(KEY_TIME, System.currentTimeMillis()-(num-ncounter)*24*60*60*1000);
                cv.put(KEY_DURATION, 362);
                mdb.insert(CALL_LOG_TABLE, null, cv);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds five fixed numbers through createSubscriber, so numbers already stored are skipped.
     */
    public void createDummySubscriber(){
        createSubscriber("01700000003");
        createSubscriber("8801700000004");
        createSubscriber("8801700000005");
        createSubscriber("8801700000006");
        createSubscriber("8801700000007");
    }

    /**
     * Sets the delivery status on every message whose callerid matches.
     */
    public void setMessageDeliveryStatus(String messageCallerId, short delivery_status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_MESSAGE_DELIVERY_STATUS, delivery_status);
            dOpenHelper.getWritableDatabase().update(MESSAGE_TABLE, cv, KEY_MESSAGE_CALL_ID + "=?", new String[]{messageCallerId});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group form: sets the delivery status on every group message whose callerid matches.
     */
    public void setGroupMessageDeliveryStatus(String groupMessageCallerId, short delivery_status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_MESSAGE_DELIVERY_STATUS, delivery_status);
            dOpenHelper.getWritableDatabase().update(GROUP_MESSAGE_TABLE, cv, KEY_MESSAGE_CALL_ID + "=?", new String[]{groupMessageCallerId});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Subscribers whose number is among arr_numbers, with one bound placeholder per number as in
     * getSubsciber(String[]).
     */
    public Cursor getSubscibersHavingSpecifiedNumbers(String[] arr_numbers) {
        Cursor cu = null;
        try {

            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for(int i=0; i<arr_numbers.length;i++){
                if(i==0){
                    sb.append("?");
                }else
                    sb.append(", ").append("?");
            }
            sb.append(")");
            cu = dOpenHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber "
                    + "WHERE number IN " + sb.toString() +" "
                    + "ORDER BY presencestate ASC, name ASC", arr_numbers);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return cu;
    }


    /**
     * Same query as getSubsciber(String[]): subscribers outside the given numbers.
     */
    public Cursor getSubscibersExcludingSpecifiedNumbers(String[] arr_numbers) {
        Cursor cu = null;
        try {

            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for(int i=0; i<arr_numbers.length;i++){
                if(i==0){
                    sb.append("?");
                }else
                    sb.append(", ").append("?");
            }
            sb.append(")");
            cu = dOpenHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber "
                    + "WHERE number NOT IN " + sb.toString() +" "
                    + "ORDER BY presencestate ASC, name ASC", arr_numbers);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;
    }


    /**
     * Returns a row for each given number: the matching subscriber rows first, then placeholder
     * rows for numbers with no subscriber. Example: for [A, B, C] where only B is a subscriber,
     * the result holds B's row followed by A and C. Returns null if anything throws.
     */
    public Cursor getGroupMembers(String[] arr_numbers) {
        MergeCursor mergeCursor;
        try {
            // numbers that are not stored as subscribers get placeholder rows
            ArrayList<String> fakeNumbers = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for(int i=0; i<arr_numbers.length;i++){
                fakeNumbers.add(arr_numbers[i]);
                if(i==0){
                    sb.append("?");
                }else
                    sb.append(", ").append("?");
            }
            sb.append(")");
            Cursor currentmembercursor = dOpenHelper.getReadableDatabase().rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber "
                    + "WHERE number IN " + sb.toString() +" "
                    + "ORDER BY presencestate ASC, name ASC", arr_numbers);
            // Its columns mirror the subscriber query's projection so the merged cursor has one
            // column layout.
            MatrixCursor cursor = new MatrixCursor(new String[]{KEY_ID, KEY_NUMBER, KEY_NAME, KEY_PHONE_LOOKUP, KEY_PRESENCE_STATE, KEY_PRESENCE_NOTE});
            if(currentmembercursor!=null){
                if (currentmembercursor.moveToFirst()) {
                    do {
                        String number = currentmembercursor.getString(currentmembercursor.getColumnIndex(KEY_NUMBER));
                        // remove deletes only one occurrence, so a number passed twice still gets
                        // one placeholder even when it is a subscriber.
                        if(fakeNumbers.contains(number)) {
                            fakeNumbers.remove(number);
                        }
                    } while(currentmembercursor.moveToNext());
                }
                Iterator<String> ite = fakeNumbers.iterator();
                while(ite.hasNext()){
                    String number = ite.next();
                    // Every placeholder shares _id 1001, has an empty name and note, uses the
                    // number as its lookup key and has presence state 4, the value resetSubscriber
                    // gives every stored subscriber.
                    cursor.addRow(new Object[]{1001,number,"", number, 4,""});
                }

                // Subscriber rows come before placeholders because the cursors are merged in this
                // order.
                mergeCursor = new MergeCursor(new Cursor[]{currentmembercursor, cursor});
            } else {
                Iterator<String> ite = fakeNumbers.iterator();
                while(ite.hasNext()){
                    String number = ite.next();
                    cursor.addRow(new Object[]{1001, number,"", number, 4,""});
                }

                mergeCursor = new MergeCursor(new Cursor[]{cursor});
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        mergeCursor.getCount();
        return mergeCursor;
    }


    /**
     * Deletes sms_log rows whose _id is in the comma-separated list, one delete per id, then
     * notifies once. Example: "5,9,12" runs three deletes; values are not trimmed before binding.
     */
    public void deleteSMSLogsByDelimitedIDs(String deletedMessageIDs) {
        List<String> messageID = Arrays.asList(deletedMessageIDs.split(","));
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for(int i =0; i<messageID.size(); i++) {
                mDatabase.delete(SMS_LOG_TABLE, KEY_ID + " = ?",
                        new String[]{messageID.get(i)});
            }
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Writes the status code into the type column of sms_log rows with this sender reference, the
     * same column createSmsLog fills from entry.status.
     */
    public void updateSMSStatusBySenderRefId(String senderRefId, int statusCode) {
        SQLiteDatabase mDatabase = null;
        Timber.tag("SMSProvider").e("Update stage %s %s", senderRefId, statusCode);
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            ContentValues cv = new ContentValues();
            cv.put(KEY_TYPE, statusCode);
            mDatabase.update(SMS_LOG_TABLE,cv,SENDER_REFERENCE_ID+" = ?",new String[]{senderRefId});
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag("SMSProvider").e("Update stage%s",e);
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }


    /**
     * Deletes every sms_log row with exactly this number.
     */
    public void deleteSMSLogsByContactNumber(String phoneNumber) {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.delete(SMS_LOG_TABLE, KEY_NUMBER + " = ?",
                    new String[]{phoneNumber});
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }


    /**
     * Oldest-first SMS thread for one number, including the sent-or-received flag, read through a
     * connection opened by file name.
     */
    public Cursor getSmsLogsByContact(String phoneNumber) {
        Cursor logCursor = null;
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            logCursor = mDatabase.query(SMS_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TIME,KEY_TYPE,KEY_CONTENT,KEY_SMS_SENT_OR_RECEIVED},
                    "number=?", new String[]{phoneNumber}, null, null, KEY_TIME + " asc");
            if (logCursor!=null) {
                logCursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
        return logCursor;
    }


    /**
     * Deletes the message with this number and date; mTime is concatenated as a number, so it must
     * equal the stored date to the millisecond.
     */
    public void deleteMessage(String phoneNumber,long mTime) {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.delete(MESSAGE_TABLE, KEY_NUMBER + " = ? and " + KEY_TIME +" =" + mTime,
                    new String[]{phoneNumber});
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }


    /**
     * Deletes the call-log row with this number and exact date, using the same concatenated time
     * match as deleteMessage.
     */
    public void deleteCallLog(String phoneNumber,long mTime) {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.delete(CALL_LOG_TABLE, KEY_NUMBER + " = ? and " + KEY_TIME +" =" + mTime,
                    new String[]{phoneNumber});
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }



    /**
     * Deletes call-log rows whose _id is in the comma-separated list, one delete per id, then
     * notifies CALL_LOG_URI once.
     */
    public void deleteCallLogByDelimitedIDs(String deletedCallLogIds) {
        List<String> callLogIds = Arrays.asList(deletedCallLogIds.split(","));
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for(int i =0; i<callLogIds.size(); i++) {
                mDatabase.delete(CALL_LOG_TABLE, KEY_ID + " = ?",
                        new String[]{callLogIds.get(i)});
            }
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Removes every call-log row.
     */
    public void deleteAllCallLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.execSQL("delete from "+CALL_LOG_TABLE);
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }
    /**
     * Deletes every row except type 3, the set getVOIPhCallLogs lists.
     */
    public void deleteVoipCallLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.delete(CALL_LOG_TABLE,KEY_TYPE+ " != '3'",null);
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }
    /**
     * Deletes the type 3 rows, the set getCallThroughCallLogs lists.
     */
    public void deleteCalltroughCallLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.delete(CALL_LOG_TABLE,KEY_TYPE+ " = '3'",null);
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Deletes one-to-one messages for each number in the comma-separated list.
     */
    public void deleteIMSLogByDelimitedNumbers(String delimitedIMSNumbers) {
        List<String> IMSNumberList = Arrays.asList(delimitedIMSNumbers.split(","));
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for(int i =0; i<IMSNumberList.size(); i++) {
                mDatabase.delete(MESSAGE_TABLE, KEY_NUMBER + " = ?",
                        new String[]{IMSNumberList.get(i)});
            }
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Empties the messages table.
     */
    public void deleteAllIMSLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.execSQL("delete from "+MESSAGE_TABLE);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }
    /**
     * Empties group_messages; the group rows in group_table stay.
     */
    public void deleteAllGroupMessagesLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.execSQL("delete from "+GROUP_MESSAGE_TABLE);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);

        }  catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Deletes group messages for each comma-separated group id; the group rows themselves stay in
     * group_table.
     */
    public void deleteGroupMessageLogByDelimitedGroupIDs(String delimitedGroupIDs) {
        List<String> GroupIDArray = Arrays.asList(delimitedGroupIDs.split(","));
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for(int i =0; i<GroupIDArray.size(); i++) {
                mDatabase.delete(GROUP_MESSAGE_TABLE, KEY_GROUP_ID + " = ?",
                        new String[]{GroupIDArray.get(i)});
            }
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Also empties group_messages and notifies MESSAGE_URI.
     */
    public void deleteAllGroupMessageLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.execSQL("delete from "+GROUP_MESSAGE_TABLE);
            context.getContentResolver().notifyChange(MESSAGE_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Deletes the group message with this group id and exact date.
     */
    public void deleteGroupMessage(String groupID, long time) {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.delete(GROUP_MESSAGE_TABLE, KEY_GROUP_ID + " = ? and " + KEY_TIME +" =" + time,
                    new String[]{groupID});
            context.getContentResolver().notifyChange(MESSAGE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Empties sms_log.
     */
    public void deleteAllSMSLogs() {
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            mDatabase.execSQL("delete from "+SMS_LOG_TABLE);
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Deletes sms_log rows for each comma-separated number.
     */
    public void deleteSMSLogsByDelimitedContactNumbers(String deletedSMSLogNumbers) {
        List<String> contactNumbers = Arrays.asList(deletedSMSLogNumbers.split(","));
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for(int i =0; i<contactNumbers.size(); i++) {
                mDatabase.delete(SMS_LOG_TABLE, KEY_NUMBER + " = ?",
                        new String[]{contactNumbers.get(i)});
            }
            context.getContentResolver().notifyChange(SMS_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
    }

    /**
     * Call-log row with this _id, including the recorded file path; the id is written into the
     * where clause as a quoted literal. Returns null if the query throws.
     */
    public Cursor getCallLogsByID(long logID){
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION,KEY_RECORDED_FILE_PATH},KEY_ID + "='" + logID + "'", null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Recorded file path of the call-log row with this id, or null when no row exists or the query
     * fails.
     */
    public String getFilePath(long logID){
        String retString = null;
        Cursor cu = null;
        try {

            String sql = "SELECT "+ KEY_RECORDED_FILE_PATH + " FROM " + CALL_LOG_TABLE + " where " + KEY_ID + " = " + "'"+logID+"'";

            cu = dOpenHelper.getReadableDatabase().rawQuery(sql,null);
            int count=  (cu!=null)?cu.getCount():0;
            cu.moveToFirst();
            if(count>0) retString = cu.getString(0);
            cu.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retString;



    }

    /**
     * Call-log rows whose recorded path is a non-empty string, newest first. Rows with a null path
     * are excluded too, since NULL != '' is not true in SQL.
     */
    public Cursor getRecordedCallLogs() {
        Cursor cu = null;
        SQLiteDatabase database = null;

        try {
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            cu = database.query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_DURATION},
                    KEY_RECORDED_FILE_PATH +" !='' ", null, null, null,
                    KEY_TIME + " desc",
                    null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cu;
    }

    /**
     * Type 4 call-log rows for one number, oldest first, with their content.
     */
    public Cursor getBroadcastCallLogByContact(String phoneNumber) {
        Cursor logCursor = null;
        SQLiteDatabase mDatabase = null;
        try {
            mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            logCursor = mDatabase.query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_CONTENT},
                    "number=? and type=?", new String[]{phoneNumber,"4"}, null, null, KEY_TIME + " asc");
            if (logCursor!=null) {
                logCursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mDatabase!=null)
                mDatabase.close();
        }
        return logCursor;
    }


    /**
     * Status of the top-up with this id, or -1 when none exists. If several rows share the id, the
     * loop leaves the status of the last row the cursor returns.
     */
    public int getTopUpStatus(String topUpID){
        int status = -1;
        Cursor cursor = null;
        try {
            cursor =
                    dOpenHelper
                            .getReadableDatabase()
                            .rawQuery("SELECT "+KEY_STATUS+" " +
                                    "from "+TOP_UP_LOG_TABLE+" " +
                                    "WHERE "+KEY_TOP_UP_ID+"=?", new String[]{topUpID});

            if (cursor.moveToFirst()) {
                do {
                    status = cursor.getInt(cursor.getColumnIndex(KEY_STATUS));
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) cursor.close();
        }
        return status;
    }


    /**
     * Counts sms_log rows for the number whose status is 0, the value broadcast rows start with in
     * createCallLogForBroadCast.
     */
    public int getMessageNotificationFromCallLogTable(String number) {
        int unreadcount = 0;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select count("+KEY_STATUS+") as cnt from " + SMS_LOG_TABLE + " where " + KEY_NUMBER + "=? and "+ KEY_STATUS +" = 0",new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadcount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return unreadcount;
    }


    /**
     * Sets status 1 on every sms_log row of the number, clearing them from the counts above. It
     * sends no change notification.
     */
    public void updateMessageNotificationFromCallLogTable(String number) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_STATUS,(short) 1);
            dOpenHelper.getWritableDatabase().update(SMS_LOG_TABLE, cv, KEY_NUMBER + "=?", new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts status 0 rows across all of sms_log.
     */
    public int getUnreadMessageCount() {
        int unreadcount = 0;
        Cursor cursor = null;
        try {
            cursor = dOpenHelper.getReadableDatabase().rawQuery("select count("+KEY_STATUS+") as cnt from " + SMS_LOG_TABLE + " where  "+ KEY_STATUS +" = 0",null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                unreadcount = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return unreadcount;
    }

    /**
     * Stores a DID row keyed by its id. insertWithOnConflict with CONFLICT_IGNORE returns -1 when
     * a row with that key is already present, and the update then rewrites that row, so the entry
     * holds the DID's current values either way.
     */
    public void createUserDidEntry(DID did) {
        try{
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID, did.getDidID());
            contentValues.put("didOwner", did.getDidOwner());
            contentValues.put("didNumber", did.getDidNumber());
            contentValues.put("forwardedNumber", did.getForwardedNumber());
            contentValues.put("expiredDate", did.getExpireDate());

            SQLiteDatabase sqLiteDatabase = dOpenHelper.getWritableDatabase();
            sqLiteDatabase.insert(DID_TABLE, null, contentValues);
            long retValue = sqLiteDatabase.insertWithOnConflict(DID_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            if(retValue==-1)
            sqLiteDatabase.update(DID_TABLE,contentValues,KEY_ID+"=?",new String[]{did.getDidID()});
            context.getContentResolver().notifyChange(DID_TABLE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Deletes the DID row with the DID's id and notifies DID_TABLE_URI.
     */
    public void removeUserDidEntry(DID did) {
        try{
            SQLiteDatabase database = dOpenHelper.getWritableDatabase();
            database.delete(DID_TABLE, KEY_ID + " = ?",new String[]{did.getDidID()});
            context.getContentResolver().notifyChange(DID_TABLE_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every DID row with its owner, number, forwarding number and expiry; null if the query fails.
     */
    public Cursor getUserDIDs() {
        Cursor cursor = null;
        try {
            String[] projection ={KEY_ID, "didOwner", "didNumber", "forwardedNumber", "expiredDate"};
            cursor = dOpenHelper.getWritableDatabase().query(DID_TABLE, projection, null, null, null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Moves broadcast rows from the call log into sms_log: each type 4 row, oldest first, is
     * copied through createCallLogForBroadCast, which sets status 0 and keeps the call id, and its
     * call-log row is then deleted by id. Returns at once when the read gives no cursor.
     */
    public void moveDataFromCallLogToSMS() {
        Cursor callLogCursor = getAllBroadcastCallLogs();
        if(callLogCursor==null)return;
        Log.d(TAG, "moveDataFromCallLogToSMS: "+callLogCursor.getCount());
        while(callLogCursor.moveToNext()){
            String message = callLogCursor.getString(callLogCursor.getColumnIndex(KEY_CONTENT));
            long time = callLogCursor.getLong(callLogCursor.getColumnIndex(KEY_TIME));
            short type = callLogCursor.getShort(callLogCursor.getColumnIndex(KEY_TYPE));
            long id = callLogCursor.getLong(callLogCursor.getColumnIndex(KEY_ID));
            String number = callLogCursor.getString(callLogCursor.getColumnIndex(KEY_NUMBER));
            String callId = callLogCursor.getString(callLogCursor.getColumnIndex(KEY_CALL_ID));
            Log.d(TAG, "moveDataFromCallLogToSMS: "+message);
            SmsLogEntry entry = new SmsLogEntry();
            entry.number= number;
            entry.time = time;
            entry.content = message;
            entry.type = type;
            entry.callId = callId;
            createCallLogForBroadCast(entry);
            deleteCallLogByDelimitedIDs(String.valueOf(id));
        }

    }

    /**
     * Type 4 call-log rows with content and call id, oldest first, read through a connection
     * opened by file name.
     */
    private Cursor getAllBroadcastCallLogs() {
        Cursor cu = null;
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            cu = database.query(CALL_LOG_TABLE,
                    new String[] {KEY_ID,KEY_NUMBER,KEY_TYPE,KEY_TIME,KEY_CONTENT,KEY_CALL_ID},
                    KEY_TYPE +"=4", null, null, null,
                    KEY_TIME + " asc");
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(database!=null) database.close();
        }
        return cu;

    }

    /**
     * Deletes all rows from eight tables; the in-app purchase table is left alone and no change
     * notification is sent. Without a catch or transaction, a failing statement stops the
     * sequence, earlier deletes stay, and the exception reaches the caller.
     */
    public void clearAllData(){
        SQLiteDatabase database = dOpenHelper.getWritableDatabase();
        database.execSQL("delete from "+ CALL_LOG_TABLE);
        database.execSQL("delete from "+ SMS_LOG_TABLE);
        database.execSQL("delete from "+ TOP_UP_LOG_TABLE);
        database.execSQL("delete from "+ SUBSCRIBER_TABLE);
        database.execSQL("delete from "+ MESSAGE_TABLE);
        database.execSQL("delete from "+ GROUP_MESSAGE_TABLE);
        database.execSQL("delete from "+ GROUP_TABLE);
        database.execSQL("delete from "+ DID_TABLE);
    }

    /**
     * Records a purchase's amount, token and product id through the connection opened in the
     * constructor, so it must not run after closeDbOpenHelper on this instance.
     */
    public void createInappLog(InAppPurchaseLogEntry entry) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_AMOUNT, entry.amount);
            cv.put(KEY_TOKEN, entry.token);
            cv.put(KEY_PRODUCT_ID, entry.product_id);
            writableDatabase.insert(GOOGLE_INAPP_PURCHASE_TABLE, null, cv);
            context.getContentResolver().notifyChange(CALL_LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("InAppPurchase", "entry created!");
        }
    }

    /**
     * Deletes purchase rows matching both the token and the product id.
     */
    public void deleteInappLog(String mCondition, String productID) {
        try {
            writableDatabase.delete(GOOGLE_INAPP_PURCHASE_TABLE, KEY_TOKEN+"=? and "+KEY_PRODUCT_ID+ " = ?",
                    new String[]{mCondition, productID});
            Log.d(TAG, "Deleted file entry for failed file for product id: " + productID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the purchase table has at least one row.
     */
    public boolean hasPendingPurchase(){
        boolean returnValue = true;
        String query = "SELECT  * FROM " + GOOGLE_INAPP_PURCHASE_TABLE;
        Cursor cursor = writableDatabase.rawQuery(query, null);
        int count = cursor.getCount();
        if (count <= 0) {
            returnValue = false;
        } else {
            returnValue = true;
        }
        cursor.close();
        return returnValue;
    }

    /**
     * All purchase rows; null if the query fails.
     */
    public Cursor getInAppLogs() {
        Cursor cu = null;
        try {
            String query = "SELECT  * FROM " + GOOGLE_INAPP_PURCHASE_TABLE;
            cu = writableDatabase.rawQuery(query, null);
            if (cu!=null) {
                cu.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cu;
    }
    /**
     * Empties the purchase table.
     */
    public void deleteAllInAppLogs() {
        try {
            writableDatabase.execSQL("delete from "+GOOGLE_INAPP_PURCHASE_TABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void keepLast50Logs() {

    }
}
