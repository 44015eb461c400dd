/*
 * Runs account recharge, PIN recharge, balance transfer, online-payment recharge and
 * recharge-history requests against a server URI as form-encoded HTTP POSTs on background
 * AsyncTasks. Except for online payments, each request first posts the user alone to get a status
 * and nonce, then posts again with an MD5 hex digest of nonce, user and password in place of the
 * password. Server replies are comma-separated key=value text, except history replies, which are
 * rows split on <br>, and the first value is read as an integer status code. Recharge results are
 * shown as dialogs or toasts on the main thread, while history results go to a caller-supplied
 * listener.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.senatel.bbcall.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Each public method builds and executes a new task instance, because an AsyncTask can be executed
 * only once; tasks share only the Context and the static dialog titles.
 */
public class RechargeHelper {

    private static final String TAG = "Mkhan";
    /**
     * Integer status codes matched against the first value of a server reply; onPostExecute picks
     * a message per code and describeResponseCode maps most of them back to their names for log
     * lines.
     */
    public static final int RESPONSE_INVALID_USER = 109;
    public static final int RESPONSE_INVALID_PASSWORD = 108;
    public static final int RESPONSE_ONLINE_PAYMENT_INVALID_PARAM = 114;
    public static final int RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM = 105;
    public static final int RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST = 125;
    public static final int RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED = 123;
    public static final int RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED = 124;
    public static final int RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE = 121;
    /**
     * Select the branch taken in doInBackground and the wording in onPostExecute; the card and PIN
     * values are also sent as the paymentType form field, so changing them changes what the server
     * receives.
     */
    private static final int PAYMENT_TYPE_RECHARGE_CARD = 1;
    private static final int PAYMENT_TYPE_ONLINE_PAYMENT = 2;
    private static final int PAYMENT_TYPE_PIN = 3;
    private static final int PAYMENT_TYPE_BALANCE_TRANSFER = 4;
    /**
     * Sent as the type form field to mark which operation a nonce-authenticated POST is.
     */
    private static final String REQUEST_TYPE_RECHARGE = "recharge";
    private static final String REQUEST_TYPE_BALANCE_TRANSFER = "balanceTransfer";
    private static final String REQUEST_TYPE_RECHARGE_HISTORY = "rechargeHistory";
    /**
     * Sent as the paymentType form field of online-payment POSTs, passed in as the fourth task
     * argument.
     */
    private static final String RECHARGE_REQUEST_PAYMENT_TYPE_PAYPAL = "paypal";
    private static final String RECHARGE_REQUEST_PAYMENT_TYPE_INGENICO = "ingenico";
    /**
     * Zero is also the value set when a two-part online-payment reply begins with "0", see
     * rechargeRequestForOnlinePayments.
     */
    public static final int RESPONSE_ONLINE_PAYMENT_SUCCESSFUL = 0;
    public static final int RESPONSE_ONLINE_PAYMENT_INVALID_PIN = 103;
    public static final int RESPONSE_ONLINE_PAYMENT_TRANSACTION_CANCELLED_BY_CUSTOMER = 131;
    public static final int RESPONSE_ONLINE_PAYMENT_INCOMPLETE_PAYMENT = 130;
    public static final int RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_BY_ACQUIRER = 132;
    public static final int RESPONSE_ONLINE_PAYMENT_UNCERTAIN_PAYMENT = 133;
    public static final int RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_FOR_TECHNICAL_ERROR = 134;
    public static final int RESPONSE_PAYMENT_SUCCESSFUL = 118;
    public static final int RESPONSE_PAYMENT_FAILURE = 120;
    public static final int RESPONSE_RECHARGE_HISTORY_FOUND = 122;
    public static final int RESPONSE_INVALID_NONCE = 106;
    public static final int RESPONSE_NEW_NONCE_CREATED = 110;
    public static final int RESPONSE_INVALID_SERIAL_CARD_NO = 119;
    /**
     * Local sentinel that is never sent; the recharge and history paths start from it and keep it
     * when the POST throws, no entity comes back or the reply does not parse.
     */
    public static final int OPERATION_FAILED = -1;
    public static final int RESPONSE_INTERNAL_SERVER_ERROR = 101;
    /**
     * Used by both tasks for string resources, dialogs, toasts and LocalBroadcastManager.
     */
    private Context mContext;
    /**
     * Static and rewritten with localized strings by every constructor call, so all instances
     * share the titles from the last Context used; the English literals apply only until the first
     * construction.
     */
    private static String ALERT_DIALOG_TITLE_ERROR = "Error";
    private static String ALERT_DIALOG_TITLE_SUCCESS = "Success";

    /**
     * Result of the nonce request: the reply's status code and, when the reply carried a second
     * value, the nonce; nonce stays null otherwise.
     */
    private static class ResponseHolder {
        public int statusCode;
        public String nonce;
    }

    /**
     * Result of a history request: status code plus the reply rows after the status row, or null
     * rows when none were taken.
     */
    private static class RechargeHistoryHolder {
        public int statusCode;
        public String[] historyRows;
    }

    /**
     * Called on the main thread with the rows, possibly null, and the final status code, which
     * comes from the nonce step when no nonce was returned.
     */
    public interface OnRechargeHistoryFetchedListener {
        void onRechargeHistoryFetched(String[] rechargeHistoryRows, int statusCode);
    }

    /**
     * Stores the context and replaces the static dialog titles with the localized error and
     * success strings.
     */
    public RechargeHelper(Context context) {
        this.mContext=context;
        ALERT_DIALOG_TITLE_ERROR=mContext.getString(R.string.error);
        ALERT_DIALOG_TITLE_SUCCESS=mContext.getString(R.string.success);


    }

    /**
     * Must be called on the main thread, as AsyncTask requires; accountNo and accountPassword
     * become params[0] and params[1] of doInBackground.
     */
    public void rechargeAccountByCard(String serverUri, String userId, String userPassword, String accountNo, String accountPassword) {
        RechargeAyncTask rechargeAyncTask = new RechargeAyncTask(serverUri, userId, userPassword, PAYMENT_TYPE_RECHARGE_CARD);
        rechargeAyncTask.execute(accountNo, accountPassword);
    }

    /**
     * pinNo and pinPassword become params[0] and params[1] and are posted under the same names
     * after the nonce exchange.
     */
    public void rechargeAccountByPin(String serverUri, String userId, String userPassword, String pinNo, String pinPassword) {
        RechargeAyncTask rechargeAyncTask = new RechargeAyncTask(serverUri, userId, userPassword, PAYMENT_TYPE_PIN);
        rechargeAyncTask.execute(pinNo, pinPassword);
    }

    /**
     * pinNo is the number to credit, posted as pinNoToRecharge, and amount the transfer amount; on
     * success a local broadcast is sent before the success dialog.
     */
    public void transferBalance(String serverUri, String userId, String userPassword, String pinNo, String amount) {
        RechargeAyncTask rechargeAyncTask = new RechargeAyncTask(serverUri, userId, userPassword, PAYMENT_TYPE_BALANCE_TRANSFER);
        rechargeAyncTask.execute(pinNo, amount);
    }

    /**
     * Runs the nonce exchange and a history POST asking for noRechargeHistoryRows rows; when the
     * listener is null the result is dropped.
     */
    public void getRechargeHistory(String serverUri, String userId, String userPassword, int noRechargeHistoryRows, OnRechargeHistoryFetchedListener onRechargeHistoryFetchedListener) {
        RechargeHistoryAsyncTask rechargeHistoryAsyncTask = new RechargeHistoryAsyncTask(serverUri, userId, userPassword, noRechargeHistoryRows, onRechargeHistoryFetchedListener);
        rechargeHistoryAsyncTask.execute();
    }

    /**
     * Skips the nonce exchange: customerId, amount, transactionRef and currency are posted
     * directly with the fixed online payment type string. userPassword is not posted but must be
     * non-null or no request is made.
     */
    public void rechargeAccountWithPaypal(String serverUri, String customerId, String userPassword, String amount, String transactionRef, String currency) {
        RechargeAyncTask rechargeAyncTask = new RechargeAyncTask(serverUri, customerId, userPassword, PAYMENT_TYPE_ONLINE_PAYMENT);
        rechargeAyncTask.execute(amount, transactionRef, currency, RECHARGE_REQUEST_PAYMENT_TYPE_PAYPAL);
    }

    /**
     * Same flow as the method above, differing only in the payment type string sent.
     */
    public void rechargeAccountWithIngenico(String serverUri, String customerId, String userPassword, String amount, String transactionRef, String currency) {
        RechargeAyncTask rechargeAyncTask = new RechargeAyncTask(serverUri, customerId, userPassword, PAYMENT_TYPE_ONLINE_PAYMENT);
        rechargeAyncTask.execute(amount, transactionRef, currency, RECHARGE_REQUEST_PAYMENT_TYPE_INGENICO);
    }

    /**
     * One-shot task for all recharge-type requests: onPreExecute shows a progress dialog,
     * doInBackground runs the network calls and returns a status code, and onPostExecute closes
     * the progress dialog and maps that code to a dialog, a toast or nothing.
     */
    private class RechargeAyncTask extends AsyncTask<String, Void, Integer> {

        /**
         * Created in the constructor so it exists before onPreExecute shows it; dismissed in
         * onPostExecute only if still showing.
         */
        private ProgressDialog progressDialog;
        /**
         * One of the PAYMENT_TYPE_ constants; decides both which POST doInBackground sends and how
         * onPostExecute words its messages.
         */
        private int paymentType;
        private String serverUri;
        private String user;
        private String password;

        /**
         * Kept in a field so the OK button listener, created before the dialog exists, can dismiss
         * it.
         */
        private AlertDialog alertDialog;

        /**
         * Runs on the calling thread, which must be the main thread since it builds a
         * ProgressDialog; no network work happens here.
         */
        public RechargeAyncTask(String serverUri, String user, String password, int paymentType) {
            this.serverUri = serverUri;
            this.user = user;
            this.password = password;
            this.paymentType = paymentType;
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(mContext.getString(R.string.progressing));
        }

        /**
         * Runs on the main thread with the code from doInBackground. When no nonce was returned
         * the code comes from the nonce step rather than the final request, so nonce-stage codes
         * such as RESPONSE_INVALID_USER reach this switch too.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String rechargeStatus;
            // Balance transfers use the balance_transfer_failed prefix, every other type the
            // recharge_failed prefix; most failure cases below append a reason after a comma, e.g.
            // recharge_failed + ", " + internal_server_error.
            if(paymentType==PAYMENT_TYPE_BALANCE_TRANSFER)
                rechargeStatus=mContext.getString(R.string.balance_transfer_failed);
            else
                rechargeStatus=mContext.getString(R.string.recharge_failed);


            switch (responseCode) {
                // All three branches show the bare failure prefix, since rechargeStatus already
                // holds balance_transfer_failed for balance transfers.
                case OPERATION_FAILED:
                    if(paymentType==PAYMENT_TYPE_RECHARGE_CARD)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,""+rechargeStatus);
                    else if(paymentType==PAYMENT_TYPE_BALANCE_TRANSFER)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,getString(R.string.balance_transfer_failed));
                    else
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,""+rechargeStatus);

                    break;
                // Only card, PIN and balance-transfer types produce a message for this code.
                case RESPONSE_PAYMENT_SUCCESSFUL:
                    if(paymentType==PAYMENT_TYPE_RECHARGE_CARD || paymentType==PAYMENT_TYPE_PIN){
                        buildAlertDialog(ALERT_DIALOG_TITLE_SUCCESS,getString(R.string.recharge_success));
                    }else if(paymentType==PAYMENT_TYPE_BALANCE_TRANSFER){
                        // Notifies in-process receivers registered for this action that a transfer
                        // succeeded, before the dialog appears; the extra's key is the signal and
                        // its value is empty.
                        Intent i=new Intent("com.elvalio.dialer.dialpad_intent_filter");
                        i.setPackage(mContext.getPackageName());
                        i.putExtra("successful_transfer","");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        buildAlertDialog(ALERT_DIALOG_TITLE_SUCCESS,getString(R.string.balance_transfer_success));
                    }
                    break;
                // History and range codes give a short toast rather than a modal dialog, so the
                // OK-button broadcast in buildAlertDialog is not sent for them.
                case RESPONSE_RECHARGE_HISTORY_FOUND:
                    Toast.makeText(mContext, getString(R.string.history_found), Toast.LENGTH_SHORT).show();
                    break;
                // This code produces no dialog or toast, so the user sees only the progress dialog
                // close.
                case RESPONSE_NEW_NONCE_CREATED:
                    break;
                case RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE:
                    Toast.makeText(mContext, getString(R.string.number_not_in_valid_range), Toast.LENGTH_SHORT).show();
                    break;
                case RESPONSE_INTERNAL_SERVER_ERROR:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+mContext.getString(R.string.internal_server_error));

                    break;
                // Card and other types get the prefix plus the reason; balance transfers use one
                // dedicated string without the prefix.
                case RESPONSE_PAYMENT_FAILURE:
                    if(paymentType==PAYMENT_TYPE_RECHARGE_CARD)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.payment_failed));
                    else if(paymentType==PAYMENT_TYPE_BALANCE_TRANSFER)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,getString(R.string.payment_failed_balance_transfer));
                    else
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.payment_failed));

                    break;
                case RESPONSE_INVALID_PASSWORD:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+mContext.getString(R.string.recharge_invalid_password));

                    break;
                case RESPONSE_INVALID_SERIAL_CARD_NO:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,mContext.getString(R.string.invalid_serial));

                    break;
                // Balance transfers show invalid_user alone; other types show the prefix plus
                // invalid_user_only.
                case RESPONSE_INVALID_USER:
                    if(paymentType==PAYMENT_TYPE_BALANCE_TRANSFER)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,mContext.getString(R.string.invalid_user));
                    else
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+mContext.getString(R.string.invalid_user_only));

                    break;
                case RESPONSE_ONLINE_PAYMENT_INVALID_PARAM:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.invalid_param));

                    break;
                case RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.insufficient_param));

                    break;
                case RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.amount_mismatch));

                    break;
                case RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.currency_mismatched));

                    break;
                case RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.duplicate_request));

                    break;
                case RESPONSE_ONLINE_PAYMENT_INCOMPLETE_PAYMENT:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.incomplete_payment));

                    break;
                case RESPONSE_ONLINE_PAYMENT_INVALID_PIN:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.invalid_user_only));

                    break;
                case RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_BY_ACQUIRER:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.payment_refused));

                    break;
                // Code 0, reached for example when an online-payment reply split into two parts
                // starting with "0" or its key=value reply had 0 as first value.
                case RESPONSE_ONLINE_PAYMENT_SUCCESSFUL:
                    buildAlertDialog(ALERT_DIALOG_TITLE_SUCCESS,getString(R.string.recharge_success));
                    break;
                case RESPONSE_ONLINE_PAYMENT_TRANSACTION_CANCELLED_BY_CUSTOMER:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.transaction_canceled));

                    break;
                case RESPONSE_ONLINE_PAYMENT_UNCERTAIN_PAYMENT:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,rechargeStatus+", "+getString(R.string.uncertain_payment));

                    break;
                // Codes without a case, such as RESPONSE_INVALID_NONCE or
                // RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_FOR_TECHNICAL_ERROR, show the bare
                // failure prefix for every payment type.
                default:
                    if(paymentType==PAYMENT_TYPE_RECHARGE_CARD)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,""+rechargeStatus);
                    else if(paymentType==PAYMENT_TYPE_BALANCE_TRANSFER)
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,getString(R.string.balance_transfer_failed));
                    else
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR,""+rechargeStatus);
            }

        }

        /**
         * Runs on the main thread before doInBackground, so the progress dialog stays visible for
         * the whole network exchange.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(mContext.getString(R.string.one_moment));
            progressDialog.show();

        }

        /**
         * Builds and shows a non-cancelable dialog, so back presses cannot close it; its only
         * button dismisses it and sends the registration broadcast.
         */
        private void buildAlertDialog(String title, String msg) {
             alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                     .setMessage(msg)

                    .setCancelable(false)

                    .setPositiveButton(mContext.getString(R.string.ok_button), new DialogInterface.OnClickListener() {

                        // Runs after every dialog from this task, success and failure alike.
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            alertDialog.dismiss();

                            // The package is set on the intent and the start_registration extra
                            // acts as a flag through its key, with an empty value.
                            Intent i=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                            i.putExtra("start_registration", "");
                            i.setPackage(mContext.getPackageName());
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

                        }
                    })
                    .create();

                    // onPostExecute calls this at most once per task, so the field holds that
                    // task's only dialog.
                    alertDialog.show();

        }

        /**
         * Runs off the main thread and returns OPERATION_FAILED unless a server code was parsed.
         * Any exception, including a NumberFormatException thrown out of getNonceHttpPost for a
         * non-numeric status, ends in the catch below and returns the last assigned code.
         */
        @Override
        protected Integer doInBackground(String... params) {

            int rechargeRequestStatus = OPERATION_FAILED;
            try {
                String httpPostBase = serverUri;
                // All three values must be non-null, including password for online payments even
                // though it is not sent; otherwise no request is made and OPERATION_FAILED is
                // returned.
                if (httpPostBase != null && user != null && password != null) {
                    if (paymentType == PAYMENT_TYPE_ONLINE_PAYMENT) {
                        String customerId = user;
                        // Online payments expect four arguments in this order: amount, transaction
                        // reference, currency and payment type string, matching the execute calls
                        // in the two public online methods.
                        String amount = params[0];
                        String transactionRef = params[1];
                        String currency = params[2];
                        String onlinePaymentType = params[3];
                        rechargeRequestStatus = rechargeRequestForOnlinePayments(customerId, amount, currency, onlinePaymentType, transactionRef);
                        Log.d(TAG, "Response code : " + rechargeRequestStatus + " Description : " + describeResponseCode(rechargeRequestStatus));
                    } else {
                        String nonce = null;
                        // First POST of the two-step exchange; a null result means the request
                        // itself threw, leaving OPERATION_FAILED.
                        ResponseHolder responseHolder = getNonceHttpPost(httpPostBase, user);

                        if (responseHolder != null) {
                            Log.d(TAG, "Status Code :" + responseHolder.statusCode + " Nonce :" + responseHolder.nonce);
                            // Copied before the nonce check so that, when the server returns a
                            // status without a nonce, that status is what onPostExecute reports
                            // and no second POST is sent.
                            rechargeRequestStatus = responseHolder.statusCode;
                            Log.d(TAG, "Response code : " + rechargeRequestStatus + " Description : " + describeResponseCode(rechargeRequestStatus));
                            nonce=responseHolder.nonce;
                            if(nonce!=null){
                                // The digest replaces the plain password in the second POST and is
                                // bound to this nonce; both are sent together.
                                String md5Password = createMD5Password(nonce, user, password);
                                // Each branch reads two arguments whose meaning depends on the
                                // public method that started the task.
                                if (paymentType == PAYMENT_TYPE_RECHARGE_CARD) {
                                    String rechargeCardNo = params[0];
                                    String rechargeCardSerial = params[1];
                                    rechargeRequestStatus = rechargeRequestByCardHttpPost(rechargeCardNo, rechargeCardSerial, md5Password, nonce);
                                    Log.d(TAG, "Response code : " + rechargeRequestStatus + " Description : " + describeResponseCode(rechargeRequestStatus));
                                } else if (paymentType == PAYMENT_TYPE_PIN) {
                                    String pinNo = params[0];
                                    String pinPassword = params[1];
                                    rechargeRequestStatus = rechargeRequestByPinHttpPost(pinNo, pinPassword, md5Password, nonce);
                                    Log.d(TAG, "Response code : " + rechargeRequestStatus + " Description : " + describeResponseCode(rechargeRequestStatus));
                                } else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                                    Log.i("saugatha", "payment type balance transfer");
                                    // For balance transfers params[0] is the number to credit and
                                    // params[1] the amount, both passed through as strings.
                                    String freeTelNo = params[0];
                                    String amount = params[1];

                                    rechargeRequestStatus = rechargeRequestByBalanceTransferHttpPost(freeTelNo, amount, md5Password, nonce);
                                    Log.d(TAG, "Response code : " + rechargeRequestStatus + " Description : " + describeResponseCode(rechargeRequestStatus));
                                }
                            }

                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return rechargeRequestStatus;
        }

        /**
         * Second POST for card recharge, sending user, nonce, digest, request type, numeric
         * payment type and card number. Returns the first value of the key=value reply as an int,
         * or OPERATION_FAILED when the POST throws, no entity comes back or the reply does not
         * parse.
         */
        private int rechargeRequestByCardHttpPost(String rechargeCardNo, String rechargeCardSerial, String md5Password, String nonce) {
            Log.d(TAG, "*******Inside rechargeRequestByCardHttpPost*******");
            HttpResponse response = null;
            try {
                Log.d(TAG, "Provided Card serial and card no");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUri);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_RECHARGE));
                nameValuePairs.add(new BasicNameValuePair("paymentType", String.valueOf(PAYMENT_TYPE_RECHARGE_CARD)));
                nameValuePairs.add(new BasicNameValuePair("cardNo", rechargeCardNo));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                Log.e(TAG, "Exeption during httpExecute of rechargeRequestByCardHttpPost -"+e);
            }
            // Set after the POST so both a thrown request, with response still null, and a missing
            // entity fall through to this default.
            int statusCode = OPERATION_FAILED;
            HttpEntity responseEntity = response != null ? response.getEntity() : null;
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + responseString.trim());
                    // The reply is trimmed first so surrounding whitespace cannot reach
                    // Integer.parseInt; the first value, e.g. "118" from "status=118", becomes the
                    // status code.
                    String[] resposneSegment = parseResponse(responseString.trim());
                    if (resposneSegment != null) {
                        statusCode = Integer.parseInt(resposneSegment[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return statusCode;
        }

        /**
         * Same request and reply handling as the card POST, with paymentType set to the PIN
         * constant and pinNo and pinPassword sent instead of a card number.
         */
        private int rechargeRequestByPinHttpPost(String pinNo, String pinPassword, String md5Password, String nonce) {
            Log.d(TAG, "*******Inside rechargeRequestByPinHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUri);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_RECHARGE));
                nameValuePairs.add(new BasicNameValuePair("paymentType", String.valueOf(PAYMENT_TYPE_PIN)));
                nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
                nameValuePairs.add(new BasicNameValuePair("pinPassword", pinPassword));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                Log.e(TAG, "Exeption during httpExecute of rechargeRequestByPinHttpPost -"+e);
            }
            int statusCode = OPERATION_FAILED;
            HttpEntity responseEntity = response != null ? response.getEntity() : null;
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + responseString.trim());
                    String[] resposneSegment = parseResponse(responseString.trim());
                    if (resposneSegment != null) {
                        statusCode = Integer.parseInt(resposneSegment[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return statusCode;
        }

        /**
         * Same reply handling as the card POST; sends the balanceTransfer request type, the target
         * number as pinNoToRecharge and the amount as transferAmount, with no paymentType field.
         */
        private int rechargeRequestByBalanceTransferHttpPost(String freeTelNo, String amount, String md5Password, String nonce) {
            Log.d(TAG, "*******Inside rechargeRequestByBalanceTransferHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUri);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_BALANCE_TRANSFER));
                nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge", freeTelNo));
                nameValuePairs.add(new BasicNameValuePair("transferAmount", amount));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                Log.e(TAG, "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -"+e);
            }
            int statusCode = OPERATION_FAILED;
            HttpEntity responseEntity = response != null ? response.getEntity() : null;
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + responseString.trim());
                    String[] resposneSegment = parseResponse(responseString.trim());
                    if (resposneSegment != null) {
                        statusCode = Integer.parseInt(resposneSegment[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return statusCode;
        }

        /**
         *
         * @param customerId
         * @param amount
         * @param currency
         * @param paymentType (paypal/ingenico)
         * @param transactionRef
         * @return
         */
        private int rechargeRequestForOnlinePayments(String customerId, String amount, String currency, String paymentType, String transactionRef) {
            // Single POST without nonce or password digest. The reply is read in two forms: text
            // that splits on <br/> into exactly two parts counts as success only when the first
            // part is "0"; anything else is parsed as key=value pairs and its first value used.
            Log.d(TAG, "*******Inside rechargeRequestForPaypal*******");
            int statusCode = OPERATION_FAILED;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUri);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("CustomerID", customerId));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", amount));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getEntity() == null) {
                    Log.d(TAG, "responseEntity is null");
                } else {
                    try {
                        String responseString = EntityUtils.toString(response.getEntity());
                        Log.d(TAG, "Response before parsing " + responseString.trim());

                        // Example: "0<br/>done" splits into two parts with first part "0", giving
                        // status 0; "5<br/>x" also has two parts but leaves OPERATION_FAILED, as
                        // no other first part is read.
                        String responseSplits[] = responseString.trim().split("<br/>");
                        if (responseSplits.length == 2) {
                            if (responseSplits[0].equals("0")) {
                                statusCode = 0;
                            }
                        } else {
                            // One part, or three or more, falls back to key=value parsing; e.g.
                            // "code=124" gives RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED.
                            String[] resposneSegment = parseResponse(responseString.trim());
                            if (resposneSegment != null) {
                                statusCode = Integer.parseInt(resposneSegment[0]);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exeption during rechargeRequestForOnlinePayments -"+e);
            }
            return statusCode;
        }

    }

    /**
     * One-shot history task; it shows no UI itself and hands the result to the listener on the
     * main thread.
     */
    private class RechargeHistoryAsyncTask extends AsyncTask<Void, Void, RechargeHistoryHolder> {

        private int numberOfRowsToFetch;
        private String serverUri;
        private String user;
        private String password;
        private OnRechargeHistoryFetchedListener listener;

        private RechargeHistoryAsyncTask(String serverUri, String user, String password, int numberOfRowsToFetch, OnRechargeHistoryFetchedListener onRechargeHistoryFetchedListener) {
            this.serverUri = serverUri;
            this.user = user;
            this.password = password;
            this.numberOfRowsToFetch = numberOfRowsToFetch;
             this.listener = onRechargeHistoryFetchedListener;
        }

        /**
         * Receives a non-null holder, as doInBackground returns one on every path; historyRows may
         * still be null, and the call is skipped when no listener was given.
         */
        @Override
        protected void onPostExecute(RechargeHistoryHolder rechargeHistoryHolder) {
            if (listener != null) {
                listener.onRechargeHistoryFetched(rechargeHistoryHolder.historyRows, rechargeHistoryHolder.statusCode);
            }

        }

        /**
         * Mirrors the recharge task: nonce POST, digest, then the history POST with the row count
         * as a decimal string.
         */
        @Override
        protected RechargeHistoryHolder doInBackground(Void... params) {

            // Starts at OPERATION_FAILED with null rows and keeps the nonce step's status when no
            // nonce returns.
            RechargeHistoryHolder historyHolder = new RechargeHistoryHolder();
            historyHolder.statusCode = OPERATION_FAILED;
            try {
                String httpPostBase = serverUri;
                if (httpPostBase != null && user != null && password != null) {
                    String nonce = null;
                    ResponseHolder responseHolder = getNonceHttpPost(httpPostBase, user);

                    if (responseHolder != null) {
                        Log.d(TAG, "Status Code :" + responseHolder.statusCode + " Nonce :" + responseHolder.nonce);
                        historyHolder.statusCode = responseHolder.statusCode;
                        Log.d(TAG, "Response code : " + historyHolder.statusCode + " Description : " + describeResponseCode(historyHolder.statusCode));
                        nonce=responseHolder.nonce;
                        if(nonce!=null){
                            String md5Password = createMD5Password(nonce, user, password);
                            String rechargeHistoryCountNo = String.valueOf(numberOfRowsToFetch);
                            // Replaces the whole holder, so the nonce-step status is dropped once
                            // the history request runs.
                            historyHolder = getRechargeHistoryHttpPost(rechargeHistoryCountNo, md5Password, nonce);
                            Log.d(TAG, "Response code : " + historyHolder.statusCode + " Description : " + describeResponseCode(historyHolder.statusCode));

                            // Rows exist only when the status was RESPONSE_RECHARGE_HISTORY_FOUND
                            // and at least one row followed the status row.
                            if (historyHolder.historyRows != null) {
                                for (int i = 0; i < historyHolder.historyRows.length; i++) {
                                    Log.d(TAG, "Row " + i + " -" + historyHolder.historyRows[i]);
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exeption during doInBackground of RechargeHistoryAsyncTask - "+e);
            }
            return historyHolder;
        }

        /**
         * Posts user, nonce, digest, the rechargeHistory type and historyCount; returns
         * OPERATION_FAILED with null rows when the POST throws, no entity arrives or parsing
         * throws.
         */
        private RechargeHistoryHolder getRechargeHistoryHttpPost(String rechargeHistoryCountNo, String md5Password, String nonce) {
            Log.d(TAG, "*******Inside getRechargeHistoryHttpPost*******");
            HttpResponse response = null;
            RechargeHistoryHolder returnObject = new RechargeHistoryHolder();
            returnObject.statusCode = OPERATION_FAILED;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUri);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_RECHARGE_HISTORY));
                nameValuePairs.add(new BasicNameValuePair("historyCount", rechargeHistoryCountNo));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                Log.e(TAG, "Exeption during httpExecute of getRechargeHistoryHttpPost -"+e);
            }

            HttpEntity responseEntity = response != null ? response.getEntity() : null;
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + responseString.trim());
                    Log.d(TAG, "********start parsing*******");

                    // A NumberFormatException inside the parser is caught below, keeping the
                    // OPERATION_FAILED holder built above.
                    returnObject = parseRechargeHistoryResponse(responseString.trim());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return returnObject;
        }

    }

    /**
     * Shorthand for mContext.getString used while building task messages.
     */
    private String getString(int id) {
        return mContext.getString(id);
    }

    /**
     * Returns the lowercase hex MD5 of nonce + userId + userPassword encoded as UTF-8, 32
     * characters for MD5's 16 bytes. Changing the concatenation order or encoding changes the
     * digest sent in the password field.
     */
    private String createMD5Password(String nonce, String userId, String userPassword) {
        String str = nonce + userId + userPassword;
        Log.d(TAG, "Creating md5 password");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] digest = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Each byte is made unsigned and offset by 0x100 so Integer.toString gives three hex
            // digits, and the leading one is dropped to keep a zero-padded pair: 0x0a gives 266,
            // "10a", then "0a"; -1 gives 511, "1ff", then "ff".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Splits "key=value" pairs separated by commas and returns the values,
     * or null if any pair is malformed.
     */
    private String[] parseResponse(String result) {
        // Example: "status=110,nonce=ab12" gives ["110", "ab12"]; keys are ignored, so values are
        // used by position. An empty string or a pair like "nonce=" splits into one fragment and
        // yields null, as does "a=b=c" with three.
        Log.d(TAG, "Trying to parse server response");
        String responseSplits[] = result.split(",");
        String responseSegments[] = null;
        byte status = 0;
        // The labelled block lets the loop stop at the first malformed pair; status then makes the
        // method drop the partly filled array.
        parse:
        {
            responseSegments = new String[responseSplits.length];
            for (int i = 0; i < responseSplits.length; i++) {
                String fragments[] = responseSplits[i].split("=");
                if (fragments.length != 2) {
                    status = 1;
                    break parse;
                }
                Log.d(TAG, responseSplits[i].trim());
                // Values keep any inner spaces; only the whole reply is trimmed, by the callers.
                responseSegments[i] = fragments[1];

            }

        }

        if (status == 1) {
            return null;
        } else {
            return responseSegments;
        }
    }

    /**
     * Splits on <br> into rows; the text after = in the first row is the status code and, when it
     * is RESPONSE_RECHARGE_HISTORY_FOUND, the remaining rows are returned unparsed. Example:
     * "status=122<br>r1<br>r2" gives status 122 and rows [r1, r2].
     */
    private RechargeHistoryHolder parseRechargeHistoryResponse(String result) {
        Log.d(TAG, "Trying to parseRechargeHistoryResponse");
        RechargeHistoryHolder holder = new RechargeHistoryHolder();
        holder.statusCode = OPERATION_FAILED;
        holder.historyRows = null;

        String[] rows = result.split("<br>");
        // Java's split drops trailing empty strings, so a reply made only of separators yields an
        // empty array and this check leaves OPERATION_FAILED.
        if (rows.length >= 1) {
            String statusCodeRowSplits[] = rows[0].split("=");
            // A first row without exactly one = leaves OPERATION_FAILED; a non-numeric value
            // throws NumberFormatException to the caller.
            if (statusCodeRowSplits.length == 2) {
                holder.statusCode = Integer.parseInt(statusCodeRowSplits[1]);
                // Rows are copied only for the found code; any other status, or the found code
                // with no further rows, leaves rows null.
                if (holder.statusCode == RESPONSE_RECHARGE_HISTORY_FOUND && rows.length > 1) {
                    /*remove status code row from row array*/
                        holder.historyRows = new String[rows.length - 1];
                        System.arraycopy(rows, 1, holder.historyRows, 0, rows.length - 1);
                }
            }
        }
        return holder;
    }

    /**
     * First step of each nonce-based request, posting only the user. Returns null when the POST
     * throws; otherwise the status is the first value and the nonce the second, e.g.
     * "status=110,nonce=ab12" gives 110 and "ab12", while a one-value reply gives a status with a
     * null nonce.
     */
    private ResponseHolder getNonceHttpPost(String urlString, String userId) {
         Log.d(TAG, "**********Inside get nonce new************");
        HttpResponse response;
        ResponseHolder returnObject = new ResponseHolder();

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlString);

            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user", userId));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpClient.execute(httpPost);

        } catch (Exception e) {
            Log.e(TAG, "Exeption while http execute of get nonce - "+e);
            e.printStackTrace();
            // Callers test for this null and keep OPERATION_FAILED.
            return null;
        }

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            Log.d(TAG, "responseEntity is null");
        } else {
            try {
                String result = EntityUtils.toString(responseEntity);
                Log.d(TAG, "Response before parsing " + result.trim());
                // Integer.parseInt is not wrapped here, so a non-numeric status throws
                // NumberFormatException out of this method to the caller's catch.
                String[] responseSplits = parseResponse(result.trim());
                if (responseSplits != null) {
                    if (responseSplits.length == 1) {
                        returnObject.statusCode = Integer.parseInt(responseSplits[0]);   //statusCode
                        returnObject.nonce = null;
                    } else if (responseSplits.length == 2) {
                        returnObject.statusCode = Integer.parseInt(responseSplits[0]);  //statusCode
                        returnObject.nonce = responseSplits[1];  //nonce
                    }
                } else {
                    // Unparseable reply: reported as OPERATION_FAILED with no nonce, so callers
                    // skip the second POST.
                    returnObject.statusCode = OPERATION_FAILED;  //statusCode
                    returnObject.nonce = null;
                    Log.d(TAG, "Response can not be parsed properly");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return returnObject;
    }

    /**
     * Maps a code to its constant name for log lines only; returns null for OPERATION_FAILED and
     * for codes without a case, such as RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED.
     */
    private String describeResponseCode(int responseCode) {
        String responseDescription = null;
        switch (responseCode) {
            case OPERATION_FAILED: {
                break;
            }
            case RESPONSE_INTERNAL_SERVER_ERROR: {
                responseDescription = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;
            }
            case RESPONSE_PAYMENT_SUCCESSFUL: {
                responseDescription = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;
            }
            case RESPONSE_PAYMENT_FAILURE: {
                responseDescription = "RESPONSE_PAYMENT_FAILURE";
                break;
            }
            case RESPONSE_RECHARGE_HISTORY_FOUND: {
                responseDescription = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;
            }
            case RESPONSE_INVALID_USER: {
                responseDescription = "RESPONSE_INVALID_USER";
                break;
            }
            case RESPONSE_NEW_NONCE_CREATED: {
                responseDescription = "RESPONSE_NEW_NONCE_CREATED";
                break;
            }
            case RESPONSE_INVALID_PASSWORD: {
                responseDescription = "RESPONSE_INVALID_PASSWORD";
                break;
            }
            case RESPONSE_INVALID_SERIAL_CARD_NO: {
                responseDescription = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;
            }
            case RESPONSE_INVALID_NONCE: {
                responseDescription = "RESPONSE_INVALID_NONCE";
                break;
            }
            case RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE: {
                responseDescription = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;
            }
            case RESPONSE_ONLINE_PAYMENT_SUCCESSFUL: {
                responseDescription = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;
            }
            case RESPONSE_ONLINE_PAYMENT_INVALID_PARAM: {
                responseDescription = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;
            }
            case RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM: {
                responseDescription = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;
            }
            case RESPONSE_ONLINE_PAYMENT_INVALID_PIN: {
                responseDescription = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;
            }
            case RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST: {
                responseDescription = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;
            }
            case RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED: {
                responseDescription = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;
            }

        }
        return responseDescription;
    }
}
