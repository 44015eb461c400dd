/*
 * Builds and writes request messages and parses replies as typed string attributes. send turns
 * alternating type and value arguments into the attributes of one CMessage and writes it under the
 * socket's lock. Each process method takes the attribute types it needs from a reply through
 * values, which walks the attribute area after the packet header. Attributes that repeat in a
 * reply, such as the ids and names of a list, come back as parallel lists in the order the server
 * sent them.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Writes requests to the top-up server and reads its replies, in CMessage's framing. Every
 * attribute value is a string. The reply types are the case labels in Connector.responseReceived.
 */
public class TopUpEngine {
    private static final String TAG = "TopUpEngine";
    // request message types
    static final int OPERATOR_LIST_REQUEST = 0x10B;
    static final int AMOUNT_REQUEST = 0x10C;
    static final int TOP_UP_REQUEST = 0x10D;
    static final int LOGIN_CHALLENGE_RESPONSE = 0x110;
    static final int LOGOUT_REQUEST = 0x111;
    static final int AMOUNT_LIST_REQUEST = 0x112;
    // attribute types
    static final int USER_ID = 1;
    static final int PASSWORD = 2;
    static final int COUNTRY_ID = 3;
    static final int COUNTRY_NAME = 4;
    static final int OPERATOR_ID = 5;
    static final int OPERATOR_NAME = 6;
    static final int AMOUNT = 7;
    static final int MOBILE_NO = 8;
    static final int TOP_UP_ID = 9;
    static final int STATUS_ID = 10;
    static final int STATUS_MESSAGE = 11;

    /** Hex MD5 of the text. */
    public static String md5(String text) {
        try {
            // BigInteger drops leading zero digits, so %032x pads back to 32 hex digits; for
            // example, a digest beginning with byte 0x0f would otherwise print only 31. Any
            // failure, such as a missing algorithm, becomes an unchecked exception.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a message of the type with attributes given as type, value, type, value, ... */
    static void send(Socket socket, int type, Object... attributes) {
        CMessage message = new CMessage(type);
        message.prepareMessage();
        // Arguments alternate type and value; an odd count throws ArrayIndexOutOfBoundsException
        // at the last type, and each type must be an Integer.
        for (int i = 0; i < attributes.length; i += 2) {
            message.addAttribute((Integer) attributes[i], String.valueOf(attributes[i + 1]));
        }
        try {
            // Locking the socket keeps writes from different pool threads from interleaving within
            // one message.
            synchronized (socket) {
                socket.getOutputStream().write(CMessage.trimMessage(message.getMessage()));
            }
        } catch (Exception e) {
            // Failures are only logged, not thrown back to the caller.
            Log.e(TAG, "send " + type + " failed", e);
        }
    }

    public static void sendLoginChallengeResponse(Socket socket, String md5) {
        send(socket, LOGIN_CHALLENGE_RESPONSE, USER_ID, Connector.userID, PASSWORD, md5);
    }

    public static void sendLogoutRequest(Socket socket, String userID, String md5) {
        send(socket, LOGOUT_REQUEST, USER_ID, userID, PASSWORD, md5);
    }

    /** The values of all attributes of the type, in order. */
    private static ArrayList<String> values(byte[] message, int type) {
        ArrayList<String> values = new ArrayList<>();
        // The total length comes from the header, so bytes past it are ignored.
        int end = CMessage.getMessageLength(message);
        // Each attribute is a two-byte type, a two-byte length and that many value bytes; the loop
        // stops once a full four-byte header no longer fits. Example: an attribute of type 7 and
        // length 3 at offset at holds its value at at+4..at+6, and the next one starts at at+7.
        for (int at = CMessage.MINIMUM_PACKET_LEN; at + 4 <= end; at += 4 + CMessage.twoBytesToInt(message, at + 2)) {
            if (CMessage.twoBytesToInt(message, at) == type) {
                // ISO-8859-1 maps each byte to one char, so values come back byte for byte.
                values.add(new String(message, at + 4, CMessage.twoBytesToInt(message, at + 2), java.nio.charset.StandardCharsets.ISO_8859_1));
            }
        }
        return values;
    }

    private static String value(byte[] message, int type) {
        ArrayList<String> values = values(message, type);
        // Returns only the first match, or null when the type is absent.
        return values.isEmpty() ? null : values.get(0);
    }

    public static String processLoginChallengeRequest(byte[] message) {
        // The server's challenge arrives in a PASSWORD attribute.
        return value(message, PASSWORD);
    }

    public static CountryListResponse processTopupCountryListResponse(byte[] message) {
        CountryListResponse response = new CountryListResponse();
        response.password = value(message, PASSWORD);
        response.countryIds = values(message, COUNTRY_ID);
        response.countryNames = values(message, COUNTRY_NAME);
        return response;
    }

    public static OperatorListResponse processTopupOperatorListResponse(byte[] message) {
        OperatorListResponse response = new OperatorListResponse();
        response.operatorIds = values(message, OPERATOR_ID);
        response.operatorNames = values(message, OPERATOR_NAME);
        return response;
    }

    public static AmountListResponse processAmountListResponse(byte[] message) {
        AmountListResponse response = new AmountListResponse();
        response.amounts = values(message, AMOUNT);
        return response;
    }

    public static AmountResponse processTopupAmountResponse(byte[] message) {
        AmountResponse response = new AmountResponse();
        response.topUpAmount = value(message, AMOUNT);
        return response;
    }

    public static DialerTopupResponse processDialerTopupResponse(byte[] message) {
        // Takes the first top-up of the reply; a reply with no top-up id throws
        // IndexOutOfBoundsException.
        return processCheckTopupStatusResponse(message).get(0);
    }

    /** One response per top-up id; the status id and message follow their top-up id. */
    public static ArrayList<DialerTopupResponse> processCheckTopupStatusResponse(byte[] message) {
        ArrayList<DialerTopupResponse> responses = new ArrayList<>();
        ArrayList<String> ids = values(message, TOP_UP_ID);
        ArrayList<String> statusIds = values(message, STATUS_ID);
        ArrayList<String> messages = values(message, STATUS_MESSAGE);
        // The i-th id is paired with the i-th status id and message, so a reply with fewer status
        // ids or messages than ids throws IndexOutOfBoundsException.
        for (int i = 0; i < ids.size(); i++) {
            DialerTopupResponse response = new DialerTopupResponse();
            response.topUpID = ids.get(i);
            response.statusID = statusIds.get(i);
            response.statusMessage = messages.get(i);
            responses.add(response);
        }
        return responses;
    }
}
