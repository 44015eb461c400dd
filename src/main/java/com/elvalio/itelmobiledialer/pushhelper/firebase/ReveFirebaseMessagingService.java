/*
 * Handles incoming FCM data messages and keeps the registration token in preferences.
 * onMessageReceived reads type, number, message and CallID from the payload. Types "1" and "4" are
 * messages, handled only while logged in. A CallID already stored drops the push, a file marker
 * with a dotted name hands off to DownloadBroadcastImage, and otherwise a type-3 or type-4
 * SmsLogEntry is saved through DataHelper and a notification shown. Type "0" sets isPushCall and
 * starts DialerService. Any exception while handling a payload is caught and printed.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.ims.DownloadBroadcastImage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CustomNotification;

import java.util.ArrayList;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM_PUSH";
    private final static ArrayList<String> newMemberJoinedNotificationShownFor = new ArrayList<String>();
    private final static ArrayList<String> notificationShowForCall = new ArrayList<String>();
    /**
     * Public static and only ever set to true in this class, on a call push.
     */
    public static boolean isPushCall = false;
    /**
     * Assigned at the start of onMessageReceived; getUsername, getPassword and isLoggedIn read it
     * and fail with NullPointerException if called first.
     */
    SharedPreferences preferences;
    long lastPushTime = 0;
    /**
     * Created once and reused for every file push whose name lacks a dot; each use overwrites all
     * five fields.
     */
    private SmsLogEntry smsLogEntry = null;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        this.preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        Log.i(TAG, "From: " + remoteMessage.getFrom());

        // A separate preference file holding the sender and text of the last plain message, used
        // below to skip immediate repeats.
        SharedPreferences prevmsgpref = getSharedPreferences("prevmsgpref", MODE_PRIVATE);
        String tempprevmsg = prevmsgpref.getString("prevmsg", "");
        String tempprevfrom = prevmsgpref.getString("prevfrom", "");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.i(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                String type = remoteMessage.getData().get("type");
                String from_number = remoteMessage.getData().get("number");
                String message = remoteMessage.getData().get("message");
                String callId = remoteMessage.getData().get("CallID");
                Log.w(TAG, "FCM Got Push type: " + type + " from_number: " + from_number + " message: " + message + " callerId: " + callId);
                // A payload without a type, or with a type other than "0", "1" or "4", is ignored.
                if (type != null) {
                    if (type.equals("1")
                            || type.equals("4")) {

                        if (!isLoggedIn()) {
                            return;
                        }
                        // callId identifies the message, so a push already stored is ignored.
                        if (DataHelper.getInstance(this).doesMessageExist(callId)) {
                            return;
                        }
                        String fileName = "";
                        String textWithFile = "";
                        boolean fileNameExists = false;
                        // Example: "hi file:{{a.jpg}}" gives textWithFile "hi " and fileName
                        // "a.jpg". fileEnd is the first '}' after the marker.
                        if (message.contains("file:{{")) {
                            // fileStart is always found here because contains just checked the
                            // marker; an unclosed marker (no '}') returns and drops the whole
                            // push.
                            int fileStart = message.indexOf("file:{{");
                            int fileEnd = message.indexOf("}", fileStart);
                            if (fileStart != -1 && fileEnd != -1) {
                                fileNameExists = true;
                                textWithFile = message.substring(0, fileStart);
                                fileName = message.substring(fileStart + "file:{{".length(), fileEnd);

                                Log.i("saugatha", "fileName = " + fileName);
                                Log.i("saugatha", "textWithFile = " + textWithFile);
                            } else {
                                return;
                            }
                        }
                        if (fileNameExists) {
                            // A name needs a dot to be downloaded, e.g. "a.jpg" starts a download
                            // while "a" falls through and stores only the text before the marker
                            // as type 3.
                            if (fileName.length() > 0 && fileName.contains(".")) {
                                this.preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
                                String password = getPassword();
                                String user = getUsername();

                                DownloadBroadcastImage downloder = new DownloadBroadcastImage(this, from_number, textWithFile, true);
                                // The download task receives the stored credentials and callId,
                                // and takes over storing and notifying for this push.
                                downloder.execute(fileName, user, password, callId, from_number);
                            } else {
                                if (smsLogEntry == null) {
                                    smsLogEntry = new SmsLogEntry();
                                }
                                smsLogEntry.number = from_number;
                                smsLogEntry.time = System.currentTimeMillis();
                                smsLogEntry.content = textWithFile;
                                smsLogEntry.type = 3;
                                smsLogEntry.callId = callId;
                                // Rechecks existence before inserting. The notification below is
                                // shown in either case.
                                if (!(DataHelper.getInstance(this).doesMessageExist(callId))) {
                                    DataHelper.getInstance(this).createCallLogForBroadCast(smsLogEntry);
                                }
                                CustomNotification.getNotificationInstance(this).showIMNotiication(from_number, textWithFile, callId);
                                Log.d(TAG, "onReceivesms:  " + DataHelper.getInstance(this).getUnreadMessageCount());
                            }
                        } else {
                            Log.i("saugatha-notification", "BroadcastReceiver from = " + from_number);
                            Log.i("saugatha-notification", "BroadcastReceiver message = " + message);
                            Log.i("saugatha-notification", "BroadcastReceiver callerId = " + callId);
                            tempprevfrom = prevmsgpref.getString("prevfrom", "");
                            tempprevmsg = prevmsgpref.getString("prevmsg", "");
                            // A plain message is stored and notified unless both sender and text
                            // equal the previous plain push, e.g. "hi" twice in a row from the
                            // same number produces one entry and one notification.
                            if (!tempprevfrom.equals(from_number) || !tempprevmsg.equals(message)) {
                                SmsLogEntry smsLogEntry = new SmsLogEntry();
                                smsLogEntry.number = from_number;
                                smsLogEntry.time = System.currentTimeMillis();
                                smsLogEntry.content = message;
                                smsLogEntry.type = 4;
                                smsLogEntry.callId = callId;
                                if (!(DataHelper.getInstance(this).doesMessageExist(callId))) {
                                    DataHelper.getInstance(this).createCallLogForBroadCast(smsLogEntry);
                                }
                                CustomNotification.getNotificationInstance(this).showIMNotiication(from_number, message, callId);
                            }

                            // Updated after every plain push, repeats included, so the comparison
                            // is always against the most recent one; each value is committed
                            // separately.
                            prevmsgpref.edit().putString("prevmsg", message).commit();
                            prevmsgpref.edit().putString("prevfrom", from_number).commit();
                        }
                        Log.d(TAG, "onReceivesms:  " + DataHelper.getInstance(this).getUnreadMessageCount());
                    } else if (type.equals("0")) {
                        if (!isLoggedIn()) {
                            return;
                        }
                        // Set before DialerService is started.
                        isPushCall = true;
                        Intent callServiceIntent = new Intent(this, DialerService.class);
                        callServiceIntent.putExtra("got_push", "");

                        // From Android O, a background service start must use
                        // startForegroundService, and the started service must then call
                        // startForeground within the system's time limit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(callServiceIntent);

                        } else {
                            startService(callServiceIntent);
                        }


                    }
                }



            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // A new token replaces the stored one by the same rule FCMRegistrationIntentService uses.
        super.onNewToken(token);
        setTokenToPref(token);
    }

    private void setTokenToPref(String token) {
        if (token != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
            // Calling equals on the non-null token avoids a null receiver and skips the write when
            // the token is unchanged.
            if (!token.equals(sharedPreferences.getString("gcm_registration_id", ""))) {
                sharedPreferences.edit().putString("gcm_registration_id", token).apply();
            }
        }
    }

    private boolean isLoggedIn() {
        String username = getUsername();
        String password = getPassword();

        Log.d(TAG, "isLoggedIn: " + username);

        // Both stored credentials must be non-empty; missing keys read as "", which counts as
        // logged out.
        if (username.length() != 0 && password.length() != 0)
            return true;
        else
            return false;
    }

    /**
     * Reads from preferences, so this works only after onMessageReceived has assigned that field.
     */
    public String getUsername() {
        return this.preferences.getString("username", "");
    }

    public String getPassword() {
        return this.preferences.getString("password", "");
    }
}
