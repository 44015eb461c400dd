/*
 * Fetches the user's SMS history from the billing server's SMS history API in the background and
 * stores any new entries in the local SMS log. The constructor fixes the time window (now, and
 * twelve months earlier) and builds a wait dialog. doInBackground first asks for a nonce with the
 * user name alone, then hashes nonce, user and password with MD5. It sends a second request with
 * the hash, nonce, times and service type, and parses the JSON reply into SmsLogEntry rows.
 * Entries whose sender-reference key is already stored are skipped, so running the task again adds
 * no duplicates.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.util.Log;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.dialer.BlockDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SMSHistoryApiTask extends AsyncTask {

    private final static String TAG = "SMSHistoryApiTask";
    /**
     * Built per instance at construction from the SIP provider's billing URL; it ends in "?", so
     * query parameters are appended straight after it.
     */
    private final String DID_BASE_URL = SIPProvider.getStunInfo().billingUrl.toString() + "api/smsHistoryAPI.jsp?";

    private String username, password;
    /**
     * Held as "dd MMM yyyy HH:mm:ss" text by setFromAndToTimeDate and turned back into epoch
     * milliseconds only when the second URL is built.
     */
    private String fromTime, toTime, currentTime;
    private int currentYear, currentMonth, currentDay;
    /**
     * 1 selects outgoing messages (receiver field); any other value is treated as incoming (sender
     * field).
     */
    private int serviceType;
    private BlockDialog blockDialog;
    private Activity activity;

    public SMSHistoryApiTask(String username, String password, int serviceType, Activity activity) {
        this.username = username;
        this.password = password;
        this.serviceType = serviceType;
        this.activity = activity;
        // Must run here, before doInBackground, because buildSecondUrl reads toTime and
        // currentTime.
        setFromAndToTimeDate();
        blockDialog = new BlockDialog(activity, activity.getString(R.string.please_wait));
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Guarded so that calling it when the dialog was never shown, or is already gone, does
     * nothing.
     */
    private void dismissDialog(){
        if(blockDialog != null && blockDialog.isShowing()){
            blockDialog.dismiss();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String firstUrl = buildFirstUrl();
        Log.d(TAG, "doInBackground: firstUrl built");
        // If the request fails this is the empty string, and if the status is not 110 it is null;
        // string concatenation then carries "null" into the hash and the URL.
        String nonce = connectUrlAndReadStream(firstUrl, true);
        Log.d(TAG, "doInBackground: nonce " + nonce);

        String md5 = createMD5Password(nonce, username, password);
        Log.e(TAG, "md5= " + md5);

        String secondUrl = buildSecondUrl(md5, nonce, serviceType);
        Log.d(TAG, "doInBackground: secondUrl: " + secondUrl);

        String secondresponse = connectUrlAndReadStream(secondUrl, false);
        Log.d(TAG, "doInBackground: secondresponse "+ secondresponse);

        // An empty or non-JSON reply throws a JSONException inside, which is caught, so nothing is
        // stored.
        parseSecondResponse(secondresponse);

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        dismissDialog();
    }

    /**
     * Imports only when statusCode is "0" and a data array is present. A JSONException on one
     * element stops the loop, but elements already inserted stay in the database.
     */
    private void parseSecondResponse(String json) {
        JSONObject firstobject = null;
        try {
            firstobject = new JSONObject(json);
            String statusCode = firstobject.getString("statusCode");
            Log.d(TAG, "parseSecondResponse: " + statusCode);

            if (statusCode.equals("0")) {
                if (firstobject.has("data")) {
                    JSONArray jsonArray = firstobject.getJSONArray("data");

                    Log.d(TAG, "parseSecondResponse: length "+ jsonArray.length());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        Log.d(TAG, "parseSecondResponse: requestTime ("+i+")"+ object.getString("requestTime"));

                        SmsLogEntry smsLogEntry = new SmsLogEntry();

                        // requestTime arrives as a JSON string and is parsed to a long for the
                        // entry's time.
                        smsLogEntry.time = Long.parseLong(object.getString("requestTime"));
                        smsLogEntry.content = object.getString("smsContent");
                        // Every imported row gets status 0.
                        smsLogEntry.status = 0;

                        //Service type 1 for outgoing sms.
                        if(serviceType == 1){
                            smsLogEntry.number = object.getString("receiver");
                            smsLogEntry.sentOrReceived = 0;
                        }else {
                            smsLogEntry.number = object.getString("sender");
                            smsLogEntry.sentOrReceived = 1;
                        }
                        smsLogEntry.id = Long.parseLong(object.getString("referenceID"));
                        // For example, number "5551234" with referenceID 42 gives the key
                        // "5551234_42", which the next line uses to detect duplicates.
                        smsLogEntry.senderRefId = smsLogEntry.number + "_" + smsLogEntry.id;

                        Log.d(TAG, "parseSecondResponse: id "+ smsLogEntry.id);
                        if(!DataHelper.getInstance(activity).doesAPISMSExist(smsLogEntry.senderRefId)){
                            DataHelper.getInstance(activity).createSmsLog(smsLogEntry);
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the numeric number to the time, e.g. time 5000 with number "100" gives 5100. With a
     * non-numeric number such as "abc" it gives 5000 plus a random 0..30.
     */
    private long generateID(SmsLogEntry smsLogEntry){
        //Unique id from number+time, or time+random if the number is not numeric
        long number, rand = 0;
        long time = smsLogEntry.time;
        try{
            number = Long.parseLong(smsLogEntry.number);
            Log.d(TAG, "generateID: "+number);
        } catch (NumberFormatException e){
            e.printStackTrace();
            Random random = new Random();
            rand = random.nextInt(31);

            return time+rand;
        }

        return time+number;
    }

    /**
     * Times go out as epoch-millisecond strings; the user name is sent as is and the MD5 hex takes
     * the place of the password.
     */
    private String buildSecondUrl(String md5, String nonce, int serviceType) {
        String toTimeUrl = convertDateToUrlFormat(toTime);
        String fromTimeUrl = convertDateToUrlFormat(fromTime);
        String currentTimeUrl = convertDateToUrlFormat(currentTime);
        //from_time is always sent as 0
        return DID_BASE_URL + "user=" + username + "&password=" + md5 + "&nonce=" + nonce + "&from_time=" + 0 + "&to_time=" + toTimeUrl + "&current_time=" + currentTimeUrl + "&service_type=" + serviceType;
    }

    /**
     * Parses text in the "dd MMM yyyy HH:mm:ss" pattern using the default locale and time zone,
     * and returns its epoch milliseconds as a decimal string. A ParseException yields "", which
     * then goes into the URL as an empty value.
     */
    private String convertDateToUrlFormat(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        SimpleDateFormat simpleDateFormatUrlDate = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");

        try {
            String timeInMilliSec = String.valueOf(simpleDateFormat.parse(date).getTime());
            Log.d(TAG, "convertDateToUrlFormat: "+timeInMilliSec);
            return timeInMilliSec;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * toTime and currentTime are formatted from the same instant. The calendar is then moved back
     * twelve months for fromTime. Seconds precision is all that survives the text round trip.
     */
    private void setFromAndToTimeDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

        Date now = calendar.getTime();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        toTime = simpleDateFormat.format(now);
        currentTime = simpleDateFormat.format(now);
        Log.d(TAG, "setFromAndToTimeDate: now " + toTime);
        calendar.add(Calendar.MONTH, -12);
        Date twelveMonthsAgo = calendar.getTime();
        fromTime = simpleDateFormat.format(twelveMonthsAgo);
        Log.d(TAG, "setFromAndToTimeDate: twelve months ago " + fromTime);
    }

    /**
     * Hashes the UTF-8 bytes of nonce + login + password in that order and returns 32 lower-case
     * hex digits.
     */
    private String createMD5Password(String nonce, String login, String password) {
        String str = nonce + login + password;
        Log.d(TAG, "String to be md5 built");
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(str.getBytes("UTF-8"));
        } catch (Exception e){
            e.printStackTrace();
        }

        byte[] s = m.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading zero,
            // e.g. byte 0x0a gives 266, then "10a", then "0a".
            hexString.append(Integer.toString((s[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Opens the URL with the connection's default GET, and the flag picks which reader parses the
     * body. Any IOException is logged and "" is returned.
     */
    private String connectUrlAndReadStream(String url, boolean isFirstRequest) {
        String result = "";
        try {
            URL firstUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) firstUrl.openConnection();
            BufferedInputStream httpInputStream = new BufferedInputStream(urlConnection.getInputStream());

            if (isFirstRequest) {
                result = readStreamFirstRequest(httpInputStream);
            } else {
                result = readStreamSecondRequest(httpInputStream);
            }
        } catch (IOException e) {
            Timber.e(e);
            e.printStackTrace();
        }
        return result;
    }

    private String buildFirstUrl() {
        // the nonce is asked for with the user alone: the password goes only into the md5
        return DID_BASE_URL + "user=" + username;
    }

    /**
     * readLine strips line terminators, so the lines are joined with no separator; this is
     * harmless for a JSON body.
     */
    private String readStreamSecondRequest(InputStream inputStream) {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String temp = "";
        String response = "";
        try {
            while ((temp = in.readLine()) != null) {
                response += temp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the nonce only when statusCode is 110, and otherwise null. After an IO or JSON
     * failure it returns whatever nonce held, which is "" if the failure came before the nonce was
     * read.
     */
    private String readStreamFirstRequest(InputStream inputStream) {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String temp = "";
        String response = "";
        String nonce = "";
        try {
            while ((temp = in.readLine()) != null) {
                response += temp;
            }
            Log.d(TAG, "readStreamFirstRequest: " + response);
            JSONObject jsonObject = new JSONObject(response);
            // getInt accepts a numeric value or a numeric string, which is then compared as text.
            String stsCode = String.valueOf(jsonObject.getInt("statusCode"));
            nonce = jsonObject.getString("nonce");
            if (stsCode.equals("110") && (nonce != null)) {
                Log.e("Thread :101 ", "Nonce= " + nonce);
                return nonce;
            }
            return null;
        } catch (IOException e) {
            Timber.e(e);
            e.printStackTrace();
        } catch (JSONException e) {
            Timber.e(e);
        }
        return nonce;
    }

    /**
     * The "hh" pattern is 12-hour, and 0 is returned when parsing fails.
     */
    public long getTimeFromString(String sdate){

        Long parsesTime = 0l;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

        try {
            Date date = simpleDateFormat.parse("22-03-2022 11:18:32");
            System.out.println("Given Time in milliseconds : " + date.getTime());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);


            System.out.println("Given Time in milliseconds : " + calendar.getTimeInMillis());
            parsesTime = calendar.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsesTime;
    }
}
