/*
 * Keeps one process-wide socket session with a top-up server and turns its replies into stored
 * results and broadcasts. setCredential must run first, because createConnection uses the static
 * server address, user and password it sets. createConnection then opens the socket and starts a
 * reader thread. That thread loops over read, which frames one message from its header, and
 * responseReceived, which answers the login challenge, parses list, amount and top-up replies into
 * public fields and announces each with an intent action. A completed top-up, an unknown type or a
 * read error sends a logout if the socket still looks connected, then closes it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class Connector {
    /**
     * The single shared instance; getInstance creates it lazily without synchronization.
     */
    private static Connector connector=null;
    private Socket mtuSocket = null;
    private Context context = null;
    private String Tag = "Connector";
    /**
     * Created once, with the first context passed to getInstance. Later calls replace context but
     * keep this dialog.
     */
    public static ProgressDialog dialog;
    public static boolean IS_AVAILABLE = false;
    public static boolean FLAG = true;

    private Connector(){
    }

    /**
     * Each call rebinds context, so broadcasts and network checks use the most recent caller's
     * context.
     */
    public static Connector getInstance(Context context){
        if(connector==null){
            connector=new Connector();
            dialog = new ProgressDialog(context);
        }

        connector.context = context;

        return connector;
    }

    /**
     * False when no socket exists or when it is closed, not connected, or shut down in either
     * direction. A socket the peer has dropped can still pass these checks until a read fails.
     */
    public boolean isConnected(){
        if(connector == null || mtuSocket == null || mtuSocket.isClosed() || !mtuSocket.isConnected() || mtuSocket.isInputShutdown() || mtuSocket.isOutputShutdown())
            return false;
        return true;
    }

    /**
     * Returns true whenever an active network entry exists, without checking whether that network
     * is actually connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo aNet = cm.getActiveNetworkInfo();
        if(aNet != null) {
            return true;
        }
        return false;
    }

    public void createConnection(){
        try {

            // Calling again while connected leaves the existing socket and reader thread
            // untouched.
            if(isConnected()){
                Log.w("TopUpEngine", "Already connected.. Doing nothing..");
                return;
            }

            Log.i("TopUpEngine", "Connecting to " + serverIP + " on " + serverPort + "...");
            // This connect blocks, so callers must be off the main thread. A failed connect is
            // only logged and leaves mtuSocket null, which callers detect with isConnected.
            mtuSocket = new Socket(serverIP, serverPort);

            // readResponse is reset here because closeConnection and unknown replies set it to
            // false, which would otherwise stop the new thread at once.
            readResponse = true;
            (readThread = new ReadThread()).start();

            Log.v("TopUpEngine", "Connected");
        } catch (IOException e) {
            Log.e("TopUpEngine", "Not Connected");
            e.printStackTrace();
        }
    }


    public void closeConnection(){

        if(mtuSocket == null || mtuSocket.isClosed()){
            Log.w("TopUpEngine", "Connection already closed.. Nothing to do..");
            return;
        }

        Log.i("TopUpEngine", "Clossing Connection " + serverIP + " on " + serverPort + "...");
        try {
            // Cleared before closing so the reader loop does not go around again. Closing the
            // socket unblocks a pending read with an exception, and the thread's own
            // closeConnection call then finds a null socket and returns.
            readResponse = false;
            readThread.interrupt();
            mtuSocket.close();
            mtuSocket = null;
            Log.v("TopUpEngine", "Connection Closed");
        } catch (Exception e) {
            Log.e("TopUpEngine", "Connection not Closed");
            e.printStackTrace();
        }
    }


    private class ReadThread extends Thread {
        public ReadThread() {}

        public void run() {
            // Handles one message per pass; responseReceived runs on this thread, not on the main
            // thread.
            while (readResponse && isConnected()) {
                try {

                    // read from Socket
                    Log.d("TopUpEngine", "waiting");
                    responseReceived(Connector.connector.read());

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including end of stream or a malformed length, ends the
                    // session. A logout is tried only if the socket still looks connected, and
                    // then the socket is closed.
                    readResponse = false;
                    if(isConnected()){
                        TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5(loginChallengePassword + userID + password));
                    }
                    closeConnection();
                    break;
                }
            }
        }
    }

    public byte[] read() throws Exception {
        // header: 2-byte message type followed by 2-byte length that counts the header too (CMessage)
        DataInputStream in = new DataInputStream(mtuSocket.getInputStream());
        byte[] data_type = new byte[CMessage.INT_LENGTH_IN_BYTE];
        in.readFully(data_type, 0, 2);

        int data_type_i = CMessage.twoBytesToInt(data_type, 0);

        Log.d("TopUpEngine", "ReadData: Type : " + data_type_i);

        byte[] data_length = new byte[CMessage.INT_LENGTH_IN_BYTE];
        in.readFully(data_length, 0, 2);

        // The length field counts the 4 header bytes, so a value of 10 means 6 more bytes follow.
        // A value below 4 gives a negative array size and throws, which ends the reader thread.
        int i = CMessage.twoBytesToInt(data_length, 0) - CMessage.MINIMUM_PACKET_LEN;
        byte[] messageBuffer=new byte[i];

        in.readFully(messageBuffer, 0, i);

        // Header and body are joined again so that CMessage.getMessageType and the parsers can
        // read from offset 0; a length of 10 returns a 10-byte array.
        byte[] dataRespBuffer = new byte[CMessage.INT_LENGTH_IN_BYTE + CMessage.INT_LENGTH_IN_BYTE + i];
        System.arraycopy(data_type, 0, dataRespBuffer, 0, CMessage.INT_LENGTH_IN_BYTE);
        System.arraycopy(data_length, 0, dataRespBuffer, CMessage.INT_LENGTH_IN_BYTE, CMessage.INT_LENGTH_IN_BYTE);
        System.arraycopy(messageBuffer, 0, dataRespBuffer, CMessage.INT_LENGTH_IN_BYTE + CMessage.INT_LENGTH_IN_BYTE, i);
        Log.d("TopUpEngine", "ReadData: Returnig : " + new String(dataRespBuffer));
        return dataRespBuffer;

    }

    /**
     * These getters read the last parsed replies and throw NullPointerException until the matching
     * reply has arrived, or after resetAllData.
     */
    public String getStatusMessage() {
        return dialerTopupResponse.statusMessage;
    }

    public String getTopupAmount() {
        return amountResponse.topUpAmount;
    }

    public String getTopupId() {
        return dialerTopupResponse.topUpID;
    }

    public String getStatusID() {
        return dialerTopupResponse.statusID;
    }

    public static final int MAX_RESPONSE_SIZE=8192;
    public String loginChallengePassword=null;
    public CountryListResponse countryListResponse = null;
    public OperatorListResponse operatorListResponse = null;
    public AmountResponse amountResponse = null;
    public DialerTopupResponse dialerTopupResponse = null;
    public ArrayList<DialerTopupResponse> topupStatusResponse = null;
    private boolean readResponse = true;
    public AmountListResponse amountListResponse = null;
    ReadThread readThread = null;
    public String mobileNo;

    public void responseReceived(byte[] response) {
        int responseType = CMessage.getMessageType(response);
        Intent intent = new Intent();
        Log.i("TopUpEngine", "Message Type: " + Integer.toHexString(responseType));
        switch (responseType){
            // A finished top-up ends the session: the result is stored and broadcast first, then
            // the logout is sent and the socket closed.
            case 525:
                dialerTopupResponse = TopUpEngine.processDialerTopupResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                context.getApplicationContext().sendBroadcast(intent);

                if(isConnected()){
                    TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5(loginChallengePassword + userID + password));
                }
                closeConnection();

                break;
            case 522:
                countryListResponse = TopUpEngine.processTopupCountryListResponse(response);
                // The country list reply also carries a password, which replaces the challenge
                // value used to hash later logouts.
                loginChallengePassword = countryListResponse.password;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case 523:
                operatorListResponse = TopUpEngine.processTopupOperatorListResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case 524:
                amountResponse = TopUpEngine.processTopupAmountResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            // For the login challenge, the reply is the MD5 of the challenge, user id and password
            // joined together, sent back on the same socket.
            case 271:
                loginChallengePassword = TopUpEngine.processLoginChallengeRequest(response);
                Log.i("TopUpEngine", "Login challenge password: " + loginChallengePassword);
                TopUpEngine.sendLoginChallengeResponse(mtuSocket, TopUpEngine.md5(loginChallengePassword + userID + password));
                break;
            case 530:
                // This reply dismisses the shared progress dialog, as do login failure and unknown
                // types; the dismiss happens on the reader thread.
                dialog.dismiss();
                amountListResponse = TopUpEngine.processAmountListResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                Log.i(Tag, "Broadcasting amount list");
                break;
            case 514:
                dialog.dismiss();
                Log.i("TopUpEngine", "Login Failed");
                intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(intent);
                Log.i("TopUpEngine", "Login Failed broadcast Message Sent");
                break;
            case 526:
                topupStatusResponse = TopUpEngine.processCheckTopupStatusResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            default:
                Log.w("TopUpEngine", "Unknown Response : " +  Integer.toHexString(responseType));
                // An unrecognised type stops the reader loop after this message and tears down the
                // session.
                readResponse = false;
                if(isConnected()){
                    TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5(loginChallengePassword + userID + password));
                }
                closeConnection();
                dialog.dismiss();
                break;
        }
    }

    public static String userID = "";
    public static String password="";
    private static String serverIP="";
    private static int serverPort=0;

    /**
     * Stores the credentials and server address for every later connection and marks the service
     * available; it does not connect.
     */
    public static void setCredential(String userID, String password, String serverIP, int serverPort ){
        Connector.userID = userID;
        Connector.password = password;
        Connector.serverIP = serverIP;
        Connector.serverPort = serverPort;
        IS_AVAILABLE = true;
    }

    public Socket getSocket(){return mtuSocket;}

    /**
     * Clears only the country, operator, amount and top-up results. The status list, amount list
     * and login challenge are kept.
     */
    public void resetAllData(){
        countryListResponse = null;
        operatorListResponse = null;
        amountResponse = null;
        dialerTopupResponse = null;
    }
}
