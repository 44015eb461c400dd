/*
 * Downloads the attachment of a broadcast image message from the billing server and records the
 * message locally. doInBackground first posts a multipart getNonce request to the profile picture
 * handler and hashes nonce, user name and password with MD5. It then posts to
 * downloadAttachment.jsp on a URL built from the billing URL's scheme plus the AUTHORITY and PATH
 * derived in the constructor. A binary reply is saved under the app's external files directory and
 * sets saved_status to 1; a text reply is parsed only for logging. onPostExecute stores an SMS log
 * entry for the call id if none exists, sends a local broadcast and may show a notification.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CustomNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Takes five string parameters (listed above doInBackground). Its result string is always null;
 * the outcome is carried by fields instead.
 */
public class DownloadBroadcastImage extends AsyncTask<String, String, String> {

    private Context mContext;
    private String call_id = null;
    private String fromUser = null;
    /**
     * Starts at 0, is reset to -1 when the download starts, and becomes 1 only once the file is
     * fully written. onPostExecute reads it to decide how the log entry's content is built.
     */
    private int saved_status = 0;
    private static final String REQUEST_TYPE_NONCE = "getNonce";
    private static final String TAG = "bcastimg";

    /**
     * Server status codes; only describeStatusCode reads them, to label log output.
     */
    private static final int RESPONSE_TYPE_UPLOAD_SUCCESSFULL = 0;
    private static final int RESPONSE_TYPE_INTERNAL_SERVER_ERROR = 101;
    private static final int RESPONSE_TYPE_INVALID_NONCE = 106;
    private static final int RESPONSE_TYPE_INVALID_PASSWORD = 108;
    private static final int RESPONSE_TYPE_INVALID_USER = 109;
    private static final int RESPONSE_TYPE_NEW_NONCE_CREATED = 110;
    private static final int RESPONSE_TYPE_HASH_MATCH_FOUND = 111;
    private static final int RESPONSE_TYPE_HASH_MATCH_NOT_FOUND = 112;
    private static final int RESPONSE_TYPE_INSUFFICIENT_PARAM = 113;
    private static final int RESPONSE_TYPE_INVALID_PARAM = 114;
    private static final int RESPONSE_TYPE_PRO_PIC_NOT_YET_SET = 115;

    public static final String UPLOAD_COMPLETE = "uploadComplete";
    public static final String DOWNLOAD_COMPLETE = "downloadComplete";
    private LocalBroadcastManager mLocalBroadcastManager;
    private String mNumber;
    private String mContent;
    private String mPath;
    private boolean showIMNotification=false;
    /**
     * Nonce and numeric status parsed from the getNonce reply.
     */
    private static class ResponseHolder {
        public String nonce;
        public int statusCode;
    }

    /**
     * Defaults kept by the context-only constructor. The other constructors overwrite them from
     * the billing URL when it contains "//".
     */
    String AUTHORITY = "pin.dialer.example";
    String PATH = "billing";

    /**
     * Created lazily in onPostExecute.
     */
    private SmsLogEntry smsLogEntry = null;

    /**
     * Leaves number, content, AUTHORITY and PATH at their defaults and does not show a
     * notification.
     */
    public DownloadBroadcastImage(Context context) {
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        showIMNotification=false;
    }

    public DownloadBroadcastImage(Context context, String number, String content){
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mNumber = number;
        mContent = content;
        showIMNotification=false;

        String url = SIPProvider.getStunInfo().billingUrl.toString();
        int startIndex = url.indexOf("//");
        String temp;

        if ((startIndex) != -1) {
            // strip the scheme, leaving host/path/
            temp = url.substring(startIndex + 2);
            AUTHORITY = temp;
            startIndex = temp.indexOf("/");
            if (startIndex != -1) {
                PATH = AUTHORITY.substring(startIndex + 1, AUTHORITY.length() - 1);
                AUTHORITY = AUTHORITY.substring(0, startIndex);
            }
        }

        Log.i("bcastimg-billing-check", "[DownloadBroadcastImage] " + "AUTHORITY = " + AUTHORITY);
        Log.i("bcastimg-billing-check", "[DownloadBroadcastImage] " + "PATH = " + PATH);
    }

    /**
     * Parses the URL the same way as the three-argument constructor, and also decides whether
     * onPostExecute shows a notification.
     */
    public DownloadBroadcastImage(Context context, String number, String content, boolean showIMNotification){
        mContext = context;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mNumber = number;
        mContent = content;
        this.showIMNotification=showIMNotification;

        String url = SIPProvider.getStunInfo().billingUrl.toString();
        int startIndex = url.indexOf("//");
        String temp;

        if ((startIndex) != -1) {
            // strip the scheme, leaving host/path/
            temp = url.substring(startIndex + 2);
            AUTHORITY = temp;
            startIndex = temp.indexOf("/");
            if (startIndex != -1) {
                PATH = AUTHORITY.substring(startIndex + 1, AUTHORITY.length() - 1);
                AUTHORITY = AUTHORITY.substring(0, startIndex);
            }
        }

        Log.i("bcastimg-billing-check", "[DownloadBroadcastImage] " + "AUTHORITY = " + AUTHORITY);
        Log.i("bcastimg-billing-check", "[DownloadBroadcastImage] " + "PATH = " + PATH);
    }

    /*
     * params[0] - filename of the image to be downloaded
     * params[1] - userName
     * params[2] - password
     * params[3] - callId of Img msg
     * PARAM[4] - 'fromUser' user no
     * */

    @Override
    protected String doInBackground(String... params) {
        // result is never assigned, so the task returns null on every path; success is signalled
        // by saved_status and mPath.
        String result = null;
        String fileName = params[0];
        String userName = params[1];
        String password = params[2];
        call_id = params[3];
        fromUser = params[4];
        // Resetting to -1 makes any return before the file is written count as a failure.
        saved_status = -1;

        HttpResponse response;
        HttpEntity entity;

        // The nonce URL is the billing URL with the handler name appended directly, so it relies
        // on the billing URL ending with "/".
        try {
            // build nonce request url
            String nonceUrl = SIPProvider.getStunInfo().billingUrl.toString() + "profilePictureHandler.do";
            // http client
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // request nonce from server
            ResponseHolder responseHolder_nonce = getNonceHttpPost(nonceUrl, userName, null);
            // The nonce request carries no hash. If the reply is missing or cannot be parsed, the
            // nonce is null, no MD5 password is made, and the download request is still built with
            // those null values.
            String createdNonce = responseHolder_nonce == null ? null : responseHolder_nonce.nonce;
            Log.i(TAG, "Nonce " + createdNonce);
            String tempPassword = null;
            if (createdNonce != null) {
                // create MD5 of password
                tempPassword = createMD5Password(createdNonce, userName, password);
            }
            // http request url
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(Uri.parse(SIPProvider.getStunInfo().billingUrl.toString()).getScheme())
                    .authority(AUTHORITY)
                    .appendPath(PATH)
                    .appendPath("api")
                    .appendPath("downloadAttachment.jsp")
                    .appendQueryParameter("fileName", fileName)
                    .appendQueryParameter("user", userName)
                    .appendQueryParameter("password", tempPassword)
                    .appendQueryParameter("nonce", createdNonce);
            String myURL = builder.build().toString();

            Log.i(TAG, "myURL = " + myURL);

            HttpPost httpPost = new HttpPost(myURL);
            response = httpClient.execute(httpPost);

            entity = response.getEntity();

            // A text content type means the server answered with a status line instead of file
            // bytes. It is parsed for logging only, and saved_status stays -1.
            String type = entity.getContentType().toString();
            Log.d(TAG, "Response type: " + type);

            if (type.contains("text")) {
                byte[] fileContent = EntityUtils.toByteArray(entity);
                String responseTxt = new String(fileContent);
                Log.d(TAG, "Response before parsing " + responseTxt.trim());
                // parse response
                String parsedFields[] = parseResponse(responseTxt.trim());
                if (parsedFields != null) {
                    int statusCode = Integer.parseInt(parsedFields[0]);
                    Log.d(TAG, "status code: " + statusCode);
                }
            } else {

                if (entity != null) {

                    InputStream inputstream = entity.getContent();

                    // Files go into a "dialer" folder under the app-specific external files
                    // directory; mkdirs creates it on first use.
                    File dir = new File(mContext.getExternalFilesDir(null), "dialer");

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    dir.listFiles();

                    File outFile = new File(dir, fileName);
                    // Rejects a fileName whose canonical path is not inside dir, such as
                    // "../x.png". Requiring the trailing separator also rejects a name that
                    // resolves to dir itself, such as "" or ".".
                    if (!outFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        Log.i(TAG, "Image Download Failed");
                        return result;
                    }

                    // onPostExecute later appends this path to the message content.
                    mPath = outFile.getPath();

                    // Copies in 1 KB chunks; an existing file with the same name is truncated and
                    // overwritten.
                    FileOutputStream fOutputStream = new FileOutputStream(mPath);
                    byte[] buffer = new byte[1024];
                    int length;

                    while ((length = inputstream.read(buffer)) != -1) {
                        fOutputStream.write(buffer, 0, length);
                    }

                    fOutputStream.close();

                    // Set only after the whole stream has been copied and the file closed.
                    saved_status=1;

                    return result;

                } else {

                    Log.i(TAG, "Image Download Failed");

                }
            }

        } catch (Exception e) {
            // Network errors, a non-numeric status field and any other exception all end here,
            // leaving saved_status at -1.
            Log.d(TAG, "Exeption during httpExecute: " + e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.i(TAG, "Sending broadcast message after file saving.........");
        // On success the content becomes, for example, "hello [file]:<path>/dialer/pic.jpg"; on
        // failure the original content is stored unchanged. Both cases use type 3.
        if (saved_status == 1) {
            Log.i("bcastimg-test", "File download successful");
            if (smsLogEntry == null) {
                smsLogEntry = new SmsLogEntry();
            }
            smsLogEntry.number = mNumber;
            smsLogEntry.callId = call_id;
            smsLogEntry.time = System.currentTimeMillis();

            smsLogEntry.content = mContent + " [file]:"+mPath;

            smsLogEntry.type = 3;
            Log.i("bcastimg-test", "[DownloadBroadcastImage] " + "smsLogEntry.number = " + smsLogEntry.number);
            Log.i("bcastimg-test", "[DownloadBroadcastImage] " + "smsLogEntry.content = " + smsLogEntry.content);

            // Checking by call id keeps a repeated delivery of the same message from creating a
            // second entry.
            if(!DataHelper.getInstance(mContext).doesMessageExist(call_id)) {
                DataHelper.getInstance(mContext).createCallLogForBroadCast(smsLogEntry);
            }
        }else{
            Log.i("bcastimg-test", "File download failed");
            if (smsLogEntry == null) {
                smsLogEntry = new SmsLogEntry();
            }
            smsLogEntry.number = mNumber;
            smsLogEntry.callId = call_id;
            smsLogEntry.time = System.currentTimeMillis();
            smsLogEntry.content = mContent;
            smsLogEntry.type = 3;
            Log.i("bcastimg-test", "[DownloadBroadcastImage] " + "smsLogEntry.number = " + smsLogEntry.number);
            Log.i("bcastimg-test", "[DownloadBroadcastImage] " + "smsLogEntry.content = " + smsLogEntry.content);
            if(!DataHelper.getInstance(mContext).doesMessageExist(call_id)) {
                DataHelper.getInstance(mContext).createCallLogForBroadCast(smsLogEntry);
            }
        }
        // The broadcast is sent whether or not the download succeeded, and setPackage limits it to
        // this app. Its fromUser extra carries mNumber, not the fromUser parameter.
        Intent downloadFinishedIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        downloadFinishedIntent.setPackage(mContext.getPackageName());
        downloadFinishedIntent.putExtra("im_broadcast_file_received", "");
        downloadFinishedIntent.putExtra("content", mContent);
        downloadFinishedIntent.putExtra("fromUser", mNumber);
        mLocalBroadcastManager.sendBroadcast(downloadFinishedIntent);
        if (showIMNotification) {
            CustomNotification.getNotificationInstance(mContext).showIMNotiication(mNumber, "You have received a file", call_id);
        }
    }

    /**
     * Builds the hex MD5 of nonce, user name and password joined in that order as UTF-8. For
     * example, nonce "n1", user "u" and password "p" hash the string "n1up". The result is 32
     * lowercase hex characters.
     */
    private String createMD5Password(String nonce, String username, String password) {
        String temp = nonce + username + password;
        Log.d(TAG, "Creating md5 of nonce, user and password");
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(temp.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        byte[] resultByte = messageDigest.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < resultByte.length; i++) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero: byte
            // 0x0a gives 266, then "10a", then "0a".
            hexString.append(Integer.toString((resultByte[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Posts a multipart form with requesttype=getNonce, username and, only when password is
     * non-null, hash. The sole call here passes null, so no hash part is sent. A network error, a
     * missing entity, an unparseable body or a read error all return null.
     */
    private ResponseHolder getNonceHttpPost(String url, String user, String password) {
        Log.d(TAG, "**********Inside get nonce new************");
        ResponseHolder responseHolder;
        HttpResponse response = null;

        // http client
        HttpClient httpClient;
        HttpPost httpPost;
        MultipartEntity reqEntity;

        try {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(url);

            reqEntity = new MultipartEntity();

            // add initial request type to nonce request
            reqEntity.addPart("requesttype", new StringBody(REQUEST_TYPE_NONCE));
            // add username in nonce request
            reqEntity.addPart("username", new StringBody(user));

            if (password != null) {
                reqEntity.addPart("hash", new StringBody(password));
            }

            httpPost.setEntity(reqEntity);

            response = httpClient.execute(httpPost);

        } catch (Exception e) {
            Log.d(TAG, "Exeption while http execute of get nonce" + e);
            e.printStackTrace();
        }
        // get response entity
        HttpEntity responseEntity = response == null ? null : response.getEntity();
        if (responseEntity == null) {
            Log.d(TAG, "responseEntity is null");
            return null;
        } else {

            try {
                String responseTxt = EntityUtils.toString(responseEntity);
                Log.d(TAG, "Response before parsing " + responseTxt.trim());
                // parse response
                String parsedFields[] = parseResponse(responseTxt.trim());
                String responseDescription;
                if (parsedFields != null) {
                    // get status code
                    int responseCode = Integer.parseInt(parsedFields[0]);
                    responseDescription = describeStatusCode(responseCode);
                    Log.d(TAG, "Status code :" + responseCode + " Description :" + responseDescription);
                    // get nonce from response
                    String nonce = parsedFields[1];
                    responseHolder = new ResponseHolder();
                    responseHolder.nonce = nonce;
                    responseHolder.statusCode = responseCode;
                    return responseHolder;
                } else {
                    Log.d(TAG, "Response can not be parsed properly");
                    return null;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Splits "key=value" pairs on commas and keeps only the values, in order; keys are ignored.
     * Example: "status=110,nonce=ab12" yields ["110", "ab12"]. A pair with no '=' or with more
     * than one, and also an empty input, makes the whole result null. Values are not trimmed.
     */
    private String[] parseResponse(String responseTxt) {
        Log.d(TAG, "Trying to parse server response");
        String[] keyValuePair = responseTxt.split(",");
        String[] parsedFields = new String[keyValuePair.length];
        for (int i = 0; i < keyValuePair.length; i++) {
            String[] field = keyValuePair[i].split("=");
            if (field.length != 2) return null;
            Log.d(TAG, keyValuePair[i].trim());
            parsedFields[i] = field[1];
        }
        return parsedFields;
    }

    /**
     * Returns the constant name for a known code and null for any other. Code 0 falls through into
     * default, which leaves its name set.
     */
    private String describeStatusCode(int responseCode) {
        String responseDescription = null;
        switch (responseCode) {
            case RESPONSE_TYPE_INTERNAL_SERVER_ERROR:
                responseDescription = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
                break;
            case RESPONSE_TYPE_INVALID_NONCE:
                responseDescription = "RESPONSE_TYPE_INVALID_NONCE";
                break;
            case RESPONSE_TYPE_INVALID_PASSWORD:
                responseDescription = "RESPONSE_TYPE_INVALID_PASSWORD";
                break;
            case RESPONSE_TYPE_INVALID_USER:
                responseDescription = "RESPONSE_TYPE_INVALID_USER";
                break;
            case RESPONSE_TYPE_NEW_NONCE_CREATED:
                responseDescription = "RESPONSE_TYPE_NEW_NONCE_CREATED";
                break;
            case RESPONSE_TYPE_HASH_MATCH_FOUND:
                responseDescription = "RESPONSE_TYPE_HASH_MATCH_FOUND";
                break;
            case RESPONSE_TYPE_HASH_MATCH_NOT_FOUND:
                responseDescription = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
                break;
            case RESPONSE_TYPE_INSUFFICIENT_PARAM:
                responseDescription = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
                break;
            case RESPONSE_TYPE_INVALID_PARAM:
                responseDescription = "RESPONSE_TYPE_INVALID_PARAM";
                break;
            case RESPONSE_TYPE_PRO_PIC_NOT_YET_SET:
                responseDescription = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
                break;
            case RESPONSE_TYPE_UPLOAD_SUCCESSFULL:
                responseDescription = "RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
            default:
                break;
        }
        return responseDescription;
    }
}
