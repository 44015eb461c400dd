/*
 * Builds and parses the binary messages of an SMS protocol carried over the SIP connection:
 * sending, status query, edit and delete requests go out through SIPProvider.sendSMSPacket, and
 * the replies come back through processSmsResponse. Every message starts with a two-byte
 * big-endian code and a two-byte length of the rest, followed by fields, each a two-byte type, a
 * two-byte length and the raw value. Sending an SMS first stores a log row keyed by a sender
 * reference built from the destination and a numeric id taken from the request id. Success and
 * failure replies rebuild that same reference to update the row's status. Each request clears a
 * shared copy of the last reply, so a repeated identical reply is only handled once per request.
 */
package com.elvalio.itelmobiledialer.newsms;

import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.appDatabase.Executor;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Date;

import timber.log.Timber;

public class SMSProvider {
  public static final int ACK_REQUIRED = 1028;

  /**
   * Message and field codes; each is written or read as two big-endian bytes, so MESSAGE_ID 0x041A
   * appears in a packet as bytes 4 and 26.
   */
  public static final int ACK_SMS_REQ_RECEIVED = 0x0014;
  public static final int CALLER_ID = 0x0106;
  public static final int DESTINATION_ID = 0x0102;
  public static final int EDIT_COUNT = 0x0119;
  public static final int FAILURE_CAUSE_INSUFFICIENT_BALANCE = 0x0405;
  public static final int FAILURE_CAUSE_PIN_INACTIVE = 0x0407;
  public static final int FAILURE_CAUSE_PROVIDER_ISSUE = 0x0409;
  public static final int FAILURE_CAUSE_RATE_NOT_FOUND = 0x0406;
  public static final int FAILURE_CAUSE_SERVER_INTERNAL_ERROR = 0x0408;
  public static final int FAILURE_REASON = 0x0457;
  /**
   * 270 is 0x010E and 271 is 0x010F; the builders write them as bytes 1,14 and 1,15.
   */
  public static final int FUTURE_SMS_TIME_STAMP = 270;
  public static final int MESSAGE_ID = 0x041a;
  public static final int OPERATOR_CODE_ID = 0x0104;
  public static final int PASSWORD = 0x010A;
  public static final int REQUEST_ID = 0x0107;
  public static final int REQUEST_SMS_TIME_STAMP = 271;
  /**
   * 248 and 250 are written as whole message codes with a high byte of 0 by the edit and
   * status-query builders; replies 249 and 251 are matched in processSmsResponse.
   */
  public static final int SMS_EDIT_REQUEST = 248;

  public static final int SMS_EDIT_RESPONSE = 249;
  public static final int SMS_ID = 0x0103;

  public static final int SMS_REQUEST = 0x0101;
  public static final int SMS_RESPONSE = 0x00FC;
  public static final int SMS_RESPONSE_FAILED = 0x0402;
  public static final int SMS_RESPONSE_MESSAGE = 0x0403;
  public static final int SMS_RESPONSE_SUCCESS = 0x0401;
  public static final int SMS_STATUS = 0x041B;

  public static final int SMS_STATUS_QUERY_REQUEST = 250;

  public static final int SMS_STATUS_QUERY_RESPONSE = 251;

  public static final int TASK_STATUS = 0x012c;
  /**
   * Task status arrives as decimal text, so it is compared against Integer.toString of these
   * values, e.g. "1".
   */
  public static final int TASK_STATUS_FAILED = 0;
  public static final int TASK_STATUS_SUCCESSFUL = 1;
  public static final int USER_NAME_ID = 0x0105;
  private static final boolean DEBUG = true;
  private static final String TAG = "SMSProvider";
  /**
   * Lazily created shared instance; the constructor is public too, and any other instance keeps
   * its own reply-dedupe buffer.
   */
  private static SMSProvider smsProvider;
  /**
   * Capacity given to every request packet and to the stored copy of the last reply.
   */
  final int BUFFER_SIZE = 2000;
  private SIPProvider sipProvider = null;
  /**
   * Set by sendSMSEditReq to the entry describing the edited message.
   */
  private SmsLogEntry smsLogEntry;
  /**
   * Copy of the most recently handled reply, used to drop an identical reply that arrives again;
   * every send method resets it.
   */
  private ByteArray tempSMSResponseData = new ByteArray(BUFFER_SIZE);

  public SMSProvider(SIPProvider sipProvider) {
    this.sipProvider = sipProvider;
  }

  /**
   * Only the first call's SIPProvider is used; later arguments are ignored once the instance
   * exists.
   */
  public static SMSProvider getInstance(SIPProvider sipProvider) {
    if (smsProvider == null) {
      smsProvider = new SMSProvider(sipProvider);
    }
    return smsProvider;
  }

  /**
   * Stores an outgoing log row first, then hands ByteArray forms of the fields to the overload
   * that starts the sending thread; requestId and composeStr must be non-null because their
   * lengths are read.
   */
  public void sendSms(
      String to,
      String composeStr,
      long futureSendTime,
      String groupId,
      String requestId,
      boolean isRetry) {

    // The user's phone number with any double-quote characters removed.
    String from = UserDataManager.getUserPhoneNo().replaceAll("\"", "");
    // only the sent packet is limited to 1000 characters, the log keeps the full text
    String sendStr = composeStr.length() > 1000 ? composeStr.substring(0, 1000) : composeStr;
    String opCode = Config.getOpCode();
    String password = UserDataManager.getUserPassword();
    String callerId = UserDataManager.getUserName();

    Log.e("sending sms ", "from sms provider");
    // The row is kept in a static field of DialerService, so it is shared with that class and
    // replaced on every send.
    DialerService.smsLogEntryNew = new com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry();
    DialerService.smsLogEntryNew.time = new Date().getTime();
    DialerService.smsLogEntryNew.content = composeStr;
    // Status 2 marks the row as sent with no reply yet; the success and failure handlers later set
    // it to 0 or 1.
    DialerService.smsLogEntryNew.status = 2;
    DialerService.smsLogEntryNew.number = to;
    DialerService.smsLogEntryNew.sentOrReceived = 0;
    // Numeric id derived from the request id; the reply handlers derive the same number from the
    // echoed request id.
    DialerService.smsLogEntryNew.id = entryIdFromRequestID(requestId);
    // Sender reference "<to>_<id>", e.g. "5551234_2345678901"; getSenderRefID builds the identical
    // form, and the reply's destination and request id must match these parts for the row to be
    // updated.
    DialerService.smsLogEntryNew.senderRefId =
            DialerService.smsLogEntryNew.number
                    + "_"
                    + DialerService.smsLogEntryNew.id;
    Timber.d("parseSecondResponse: id %s", DialerService.smsLogEntryNew.id);
    if (DialerService.smsLogEntryNew != null)
      DataHelper.getInstance(
              sipProvider.getService())
              .createSmsLog(DialerService.smsLogEntryNew);

    // Arguments are positional: callerId goes second and from fifth, matching the ByteArray
    // overload's signature.
    sendSms(
        new ByteArray(opCode),
        new ByteArray(callerId),
        new ByteArray(to),
        new ByteArray(password),
        new ByteArray(from),
        new ByteArray(sendStr),
        futureSendTime,
        groupId,
        isRetry,
        new ByteArray(requestId));
  }

  /**
   * Ids longer than 20 characters use characters 11 to 19 (nine digits); ids of 11 to 20
   * characters use their last 10; shorter ids, including an empty one, give 0. Non-digit
   * characters in the taken part make Long.parseLong throw NumberFormatException.
   */
  private long entryIdFromRequestID(String request_id) {
    long idNum = 0;

    // Example: "12345678901" has 11 characters, so the second branch parses "2345678901" to
    // 2345678901.
    if (request_id.length() > 20) idNum = Long.parseLong(request_id.substring(11, 20));
    else if (request_id.length() > 10)
      idNum = Long.parseLong(request_id.substring(request_id.length() - 10));

    return idNum;
  }

  /**
   * Queries the server for the status of a sent message, identified by messageId, sending the user
   * name as the caller.
   */
  public void sendSMSStatusReq(String messageId) {
    String callerID = UserDataManager.getUserName();

    sendSMSStatusReq(new ByteArray(callerID), new ByteArray((messageId)));
  }

  /**
   * Converts the edit fields to ByteArray and forwards them; an empty messageID makes the private
   * overload send nothing.
   */
  public void sendSMSEditReq(
      String messageID,
      String numberTo,
      String smsContent,
      long timeStamp,
      long futureSendTime,
      int editCount,
      String groupId) {
    sendSMSEditReq(
        new ByteArray(messageID),
        new ByteArray(numberTo),
        new ByteArray(smsContent),
        timeStamp,
        futureSendTime,
        editCount,
        groupId);
  }

  /**
   * An empty messageId sends nothing; see the private overload.
   */
  public void sendSMSDeleteReq(String messageId) {
    sendSMSDeleteReq(new ByteArray(messageId));
  }

  /**
   * Entry point for every SMS reply: drops an exact repeat of the last handled reply, reads the
   * two-byte code and dispatches to the matching handler; unknown codes are ignored.
   */
  public void processSmsResponse(ByteArray data) {
    // The sending thread sends each request three times, so identical replies can arrive back to
    // back; only the immediately previous reply is compared.
    if (data.equals(tempSMSResponseData)) {
      return;
    }
    tempSMSResponseData.copy(data);

    Timber.e("Called From DialerService %s\n%s", data, tempSMSResponseData);

    Timber.d("processSmsResponse Enter: %s", data.toString());
    // The reply is already remembered as the last one even when it is too short to carry a code.
    if (data.length < 2) return;

    // Big-endian code, e.g. bytes 0x04,0x01 give 0x0401, SMS_RESPONSE_SUCCESS.
    int code = ((int) (data.charAt(0) & 0xFF) << 8) | (data.charAt(1) & 0xff);

    switch (code) {
      case SMS_RESPONSE:
        processSMSResponse(data);
        break;

      case SMS_RESPONSE_SUCCESS:
        processSMSSuccessResponse(data);
        break;

      case SMS_RESPONSE_FAILED:
        processSMSFailedResponse(data);
        break;

      case SMS_STATUS_QUERY_RESPONSE:
        processSMSStatusQueryResponse(data);
        break;

      case SMS_EDIT_RESPONSE:
        processSMSEditResponse(data);
        break;

      default:
        break;
    }
  }

  /**
   * Reads destination and request id from a success reply and sets status 0 on the log row of each
   * request id it lists.
   */
  private void processSMSSuccessResponse(ByteArray data) {
    Timber.e("Data Success %s",data);
    String requestId = "", number = "";
    int i, field, index, flength;
    String value;

    // Walks the type-length-value fields after the two-byte code; the loop stops when fewer than
    // four header bytes remain.
    for (i = 2; i + 4 <= data.length; ) {
      field = ((int) (data.charAt(i) & 0xFF) << 8) | (data.charAt(i + 1) & 0xff);
      flength = ((int) (data.charAt(i + 2) & 0xFF) << 8) | (data.charAt(i + 3) & 0xff);
      index = i + 4;
      // A field whose declared length runs past the end ends parsing; fields read so far are kept.
      if (index + flength > data.length) break;
      // Decodes the value bytes with the platform default charset.
      value = new String(data.arr, data.offset + index, flength);
      i += 4;
      i += flength;
      // When a field type repeats, the later value overwrites the earlier one.
      if (field == SMS_RESPONSE_MESSAGE) {
        // the response text is not used
      } else if (field == DESTINATION_ID) {
        Log.d(TAG, "processSMSSuccessResponse DESTINATION_ID: " + value);
        number = value;
      } else if (field == REQUEST_ID) {
        Log.d(TAG, "processSMSSuccessResponse REQUEST_ID: " + REQUEST_ID);
        requestId = value;
      }  else if (field == MESSAGE_ID) {
          Log.d(TAG, "processSMSSuccessResponse MESSAGE_ID: " + value);
      }
    }

      // A request id may list several ids separated by commas, each updated on its own. With no
      // REQUEST_ID field the split yields one empty id, which maps to id 0 and reference
      // "<number>_0".
      for (String id : requestId.split(","))
          DataHelper.getInstance(sipProvider.getService()).updateSMSStatusBySenderRefId(getSenderRefID(number, id), 0);

      if (requestId.contains(",")) {
          Executor.ex(() -> {
                  });
      } else {
          Log.e(TAG, " Update SMS Delivery Status to Successful  request id / caller id" + " " + requestId);
          Executor.ex(() -> {
          });
      }
    Log.d(
        TAG,
        "SMS Response: request_id: "
            + requestId
            + " destination: "
            + number
            + " status: true");
  }

  /**
   * All work, including parsing and the database update, runs through Executor.ex rather than on
   * the caller's thread.
   */
  private void processSMSFailedResponse(ByteArray data) {

    Executor.ex(() -> {
        Timber.e("data %s",data);
        // The toast is posted to the GUI context's main executor, since Toast needs the main
        // thread; it is shown for every failed reply, before any field is read.
        ContextCompat.getMainExecutor(sipProvider.getGUIContext())
                .execute(() -> Toast.makeText(sipProvider.getGUIContext(), "Failed To Send", Toast.LENGTH_SHORT).show());
        String requestId = "", number = "";
        boolean result = false;
        int i, field, index, flength;
        String value;

        for (i = 2; i + 4 <= data.length; ) {
            field = ((int) (data.charAt(i) & 0xFF) << 8) | (data.charAt(i + 1) & 0xff);
            flength = ((int) (data.charAt(i + 2) & 0xFF) << 8) | (data.charAt(i + 3) & 0xff);
            index = i + 4;
            if (index + flength > data.length) break;
            value = new String(data.arr, data.offset + index, flength);
            i += 4;
            i += flength;
            if (field == SMS_RESPONSE_MESSAGE) {
                // the response text is not used
            } else if (field == DESTINATION_ID) {
                Log.d(TAG, "processSMSFailedResponse DESTINATION_ID: " + value);
                number = value;
            } else if (field == REQUEST_ID) {
                Log.d(TAG, "processSMSFailedResponse REQUEST_ID: " + value);
                requestId = value;
            } else if (field == MESSAGE_ID) {
                Log.d(TAG, "processSMSFailedResponse MESSAGE_ID: " + value);
            } else if (field == FAILURE_REASON) {
                Log.d(TAG, "processSMSFailedResponse FAILURE_REASON: " + value);
            }
        }

        Executor.ex(new Runnable() {
            @Override
            public void run() {
            }

        });
        // Status 1 marks the rows of every listed request id as failed; id handling matches the
        // success handler.
        for (String id : requestId.split(","))
            DataHelper.getInstance(sipProvider.getService()).updateSMSStatusBySenderRefId(getSenderRefID(number, id), 1);

        String notification = "";
        // The notification names the destination only when the reply carried one; it is only
        // written to the log.
        if (number.length() > 0) notification = "SMS Could not be sent to " + number;
        else notification = "SMS Could not be sent";

        Log.e(" SMSProvider", notification + " requestId: " + requestId);

        Log.d( TAG, "SMS Response: request_id: " + requestId + " destination: " + number + " status: " + result
            );
    });
  }

  /**
   * Same "<number>_<id>" form that sendSms stores as senderRefId, so a reply finds the row created
   * for its request.
   */
  private String getSenderRefID(String number, String requestId) {
    return  number + "_" + entryIdFromRequestID(requestId);
  }

  /**
   * Collects destination, request id, message id and task status from a general SMS reply.
   */
  private void processSMSResponse(ByteArray data) {

    String requestId = "", number = "", messageId = "", taskStatus = "";
    int i, field, index, flength;
    String value;

    for (i = 2; i + 4 <= data.length; ) {
      field = ((int) (data.charAt(i) & 0xFF) << 8) | (data.charAt(i + 1) & 0xff);
      flength = ((int) (data.charAt(i + 2) & 0xFF) << 8) | (data.charAt(i + 3) & 0xff);
      index = i + 4;
      if (index + flength > data.length) break;
      value = new String(data.arr, data.offset + index, flength);
      i += 4;
      i += flength;
      if (field == DESTINATION_ID) {
        number = value;
        Log.v(TAG, "processSMSResponse DESTINATION_ID: " + number);
      } else if (field == REQUEST_ID) {
        Log.v(TAG, " processSMSResponse REQUEST_ID: " + value);
        requestId = value;
      } else if (field == MESSAGE_ID) {
        Log.v(TAG, "processSMSResponse MESSAGE_ID: " + value);
        messageId = value;
      } else if (field == TASK_STATUS) {
        Log.v(TAG, "processSMSResponse TASK_STATUS: " + value);
        taskStatus = value;
      }
    }
    // Successful task status is the text "1"; the other branch is taken only when a request id
    // arrived without any task status.
    if (taskStatus.equals(Integer.toString(TASK_STATUS_SUCCESSFUL))) {
    } else if (requestId.length() > 0 && taskStatus.length() == 0) {
      Log.e(TAG, "received messageid " + requestId + "  " + messageId);
      Executor.ex(
          () -> {
          });
    }
  }

  /**
   * Reads the status field of a status-query reply and converts it to an int.
   */
  private void processSMSStatusQueryResponse(ByteArray data) {
    String smsStatus = "";
    int i, field, index, flength;
    String value;

    for (i = 2; i + 4 <= data.length; ) {
      field = ((int) (data.charAt(i) & 0xFF) << 8) | (data.charAt(i + 1) & 0xff);
      flength = ((int) (data.charAt(i + 2) & 0xFF) << 8) | (data.charAt(i + 3) & 0xff);
      index = i + 4;
      if (index + flength > data.length) break;
      value = new String(data.arr, data.offset + index, flength);
      i += 4;
      i += flength;

      if (field == SMS_STATUS) {
        Log.v(TAG, "processSMSResponse SMS_STATUS: " + value);
        smsStatus = value;
      } else if (field == MESSAGE_ID) {
        Log.v(TAG, "processSMSResponse MESSAGE_ID: " + value);
      }
    }
    // A missing or non-numeric status stays 0 after the exception is printed.
    int smsStatusInt = 0;
    try {
      smsStatusInt = Integer.parseInt(smsStatus);
    } catch (Exception e) {
      e.printStackTrace();
    }

    Executor.ex(
        () -> {
        });
  }

  /**
   * Parses an edit reply with the same field walk; task status and message id are only logged.
   */
  private void processSMSEditResponse(ByteArray data) {
    int i, field, index, flength;
    String value;

    for (i = 2; i + 4 <= data.length; ) {
      field = ((int) (data.charAt(i) & 0xFF) << 8) | (data.charAt(i + 1) & 0xff);
      flength = ((int) (data.charAt(i + 2) & 0xFF) << 8) | (data.charAt(i + 3) & 0xff);
      index = i + 4;
      if (index + flength > data.length) break;
      value = new String(data.arr, data.offset + index, flength);
      i += 4;
      i += flength;

      if (field == TASK_STATUS) {
        Log.v(TAG, "processSMSEditResponse TASK_STATUS: " + value);
      } else if (field == MESSAGE_ID) {
        Log.v(TAG, "processSMSEditResponse MESSAGE_ID: " + value);
      }
    }
  }

  /**
   * Fills request with an SMS_REQUEST packet; request must start empty, because the length is
   * written into bytes 2 and 3 of its backing array.
   */
  private void makeSmsRequest(
      ByteArray request,
      ByteArray opCode,
      ByteArray number,
      ByteArray to,
      ByteArray password,
      ByteArray callerid,
      ByteArray composeStr,
      ByteArray requestId,
      long timeStamp,
      long futureSendTime) {

    Timber.e(to.toString());
    // Bytes 1,1 form the code 0x0101, SMS_REQUEST.
    request.appendByte(1);
    request.appendByte(1);

    // Length placeholder, overwritten at the end once the body size is known.
    request.appendByte(0).appendByte(0);

    // Every field follows this pattern: type 0x0104 (operator code), then the value length as two
    // big-endian bytes, then the value; lengths above 65535 would not fit.
    request.appendByte(1);
    request.appendByte(4);
    request.appendByte((opCode.length >> 8) & 0xFF);
    request.appendByte(opCode.length & 0xFF);
    request.append(opCode);

    request.appendByte(1);
    request.appendByte(5);
    request.appendByte((number.length >> 8) & 0xFF);
    request.appendByte(number.length & 0xFF);
    request.append(number);

    // With an empty caller id, field 0x0106 repeats the value written as 0x0105.
    if (callerid.length == 0) {
      request.appendByte(1);
      request.appendByte(6);
      request.appendByte((number.length >> 8) & 0xFF);
      request.appendByte(number.length & 0xFF);
      request.append(number);
    } else {
      request.appendByte(1);
      request.appendByte(6);
      request.appendByte((callerid.length >> 8) & 0xFF);
      request.appendByte(callerid.length & 0xFF);
      request.append(callerid);
    }

    request.appendByte(1);
    request.appendByte(2);
    request.appendByte((to.length >> 8) & 0xFF);
    request.appendByte(to.length & 0xFF);
    request.append(to);

    // Field 0x0103 carries the message text.
    request.appendByte(1);
    request.appendByte(3);
    request.appendByte((composeStr.length >> 8) & 0xFF);
    request.appendByte(composeStr.length & 0xFF);
    request.append(composeStr);

    request.appendByte(1);
    request.appendByte(7);
    request.appendByte((requestId.length >> 8) & 0xFF);
    request.appendByte(requestId.length & 0xFF);
    request.append(requestId);

    // Both times are sent as decimal text, e.g. 1700000000000 becomes 13 ASCII digits with length
    // bytes 0,13.
    request.appendByte(1);
    request.appendByte(15);
    ByteArray timeStampBytes = new ByteArray(Long.toString(timeStamp));
    request.appendByte((timeStampBytes.length >> 8) & 0xFF);
    request.appendByte(timeStampBytes.length & 0xFF);
    request.append(timeStampBytes);

    request.appendByte(1);
    request.appendByte(14);
    ByteArray futureSendTimeBytes = new ByteArray(Long.toString(futureSendTime));
    request.appendByte((futureSendTimeBytes.length >> 8) & 0xFF);
    request.appendByte(futureSendTimeBytes.length & 0xFF);
    request.append(futureSendTimeBytes);

    // Length counts everything after the four header bytes; a 30-byte packet gets 0x00,0x1A (26).
    request.arr[2] = (byte) (((request.length - 4) >> 8) & 0xFF);
    request.arr[3] = (byte) ((request.length - 4) & 0xFF);
  }

  /**
   * Builds a status query: code 250, the caller as field 0x0105 and the message id as field
   * 0x041A.
   */
  private void makeSmsStatusQueryRequest(ByteArray request, ByteArray callerId, ByteArray messageId) {

    request.appendByte(0);
    request.appendByte(250);

    request.appendByte(0).appendByte(0);

    request.appendByte(1);
    request.appendByte(5);
    request.appendByte((callerId.length >> 8) & 0xFF);
    request.appendByte(callerId.length & 0xFF);
    request.append(callerId);

    // Bytes 4,26 are MESSAGE_ID 0x041A.
    request.appendByte(4);
    request.appendByte(26);
    request.appendByte((messageId.length >> 8) & 0xFF);
    request.appendByte(messageId.length & 0xFF);
    request.append(messageId);

    request.arr[2] = (byte) (((request.length - 4) >> 8) & 0xFF);
    request.arr[3] = (byte) ((request.length - 4) & 0xFF);
  }

  /**
   * Builds an edit request: code 248, then message id, destination, new text, both times and the
   * edit count, all in the usual field layout.
   */
  private void makeSmsEditRequest(
      ByteArray request,
      ByteArray messageId,
      ByteArray number,
      ByteArray content,
      long timeStamp,
      long futureSendTime,
      int editCount) {

    request.appendByte(0);
    request.appendByte(248);

    request.appendByte(0).appendByte(0);

    request.appendByte(4);
    request.appendByte(26);
    request.appendByte((messageId.length >> 8) & 0xFF);
    request.appendByte(messageId.length & 0xFF);
    request.append(messageId);

    request.appendByte(1);
    request.appendByte(2);
    request.appendByte((number.length >> 8) & 0xFF);
    request.appendByte(number.length & 0xFF);
    request.append(number);

    request.appendByte(1);
    request.appendByte(3);
    request.appendByte((content.length >> 8) & 0xFF);
    request.appendByte(content.length & 0xFF);
    request.append(content);

    request.appendByte(1);
    request.appendByte(15);
    ByteArray timeStampBytes = new ByteArray(Long.toString(timeStamp));
    request.appendByte((timeStampBytes.length >> 8) & 0xFF);
    request.appendByte(timeStampBytes.length & 0xFF);
    request.append(timeStampBytes);

    request.appendByte(1);
    request.appendByte(14);
    ByteArray futureSendTimeBytes = new ByteArray(Long.toString(futureSendTime));
    request.appendByte((futureSendTimeBytes.length >> 8) & 0xFF);
    request.appendByte(futureSendTimeBytes.length & 0xFF);
    request.append(futureSendTimeBytes);

    // Field 0x0119 (EDIT_COUNT) carries the count as decimal text.
    request.appendByte(1);
    request.appendByte(25);
    ByteArray editCountBytes = new ByteArray(Integer.toString(editCount));
    request.appendByte((editCountBytes.length >> 8) & 0xFF);
    request.appendByte(editCountBytes.length & 0xFF);
    request.append(editCountBytes);

    request.arr[2] = (byte) (((request.length - 4) >> 8) & 0xFF);
    request.arr[3] = (byte) ((request.length - 4) & 0xFF);
  }

  /**
   * Delete uses the SMS_REQUEST code with only the message id and a future send time of -1.
   */
  private void makeSmsDeleteRequest(ByteArray request, ByteArray messageId) {
    request.appendByte(1);
    request.appendByte(1);

    request.appendByte(0).appendByte(0);

    request.appendByte(4);
    request.appendByte(26);
    request.appendByte((messageId.length >> 8) & 0xFF);
    request.appendByte(messageId.length & 0xFF);
    request.append(messageId);

    request.appendByte(1);
    request.appendByte(14);
    // The text "-1", two bytes long.
    ByteArray futureSendTimeBytes = new ByteArray(Long.toString(-1));
    request.appendByte((futureSendTimeBytes.length >> 8) & 0xFF);
    request.appendByte(futureSendTimeBytes.length & 0xFF);
    request.append(futureSendTimeBytes);

    request.arr[2] = (byte) (((request.length - 4) >> 8) & 0xFF);
    request.arr[3] = (byte) ((request.length - 4) & 0xFF);
  }

  /**
   * Returns without sending when the destination is null or empty; otherwise the packet is built
   * and sent on a new SmsSend thread, so this call does not block.
   */
  public void sendSms(
      ByteArray opCode,
      ByteArray callerId,
      ByteArray to,
      ByteArray password,
      ByteArray from,
      ByteArray composeStr,
      long futureSendTime,
      String groupId,
      boolean isRetry,
      ByteArray requestId) {

    if (to == null || to.length == 0) {
      return;
    }
    // Clears the last-reply copy so a reply identical to an earlier one is still handled for this
    // request.
    tempSMSResponseData.reset();

    Log.e("SMS PROVIDER ", "sendSms");
    // SmsSend's constructor takes opCode, from, to, password, callerid in that order, so callerId
    // here is stored as SmsSend.from and from as SmsSend.callerid.
    SmsSend sms = new SmsSend(opCode, callerId, to, password, from, composeStr, futureSendTime, groupId, isRetry, requestId);
    sms.start();
  }

  /**
   * Sends nothing for a missing or empty message id; the packet is built and sent once on a new
   * thread.
   */
  private void sendSMSStatusReq(ByteArray callerId, ByteArray messageId) {
    if (messageId == null || messageId.length == 0) {
      return;
    }
    tempSMSResponseData.reset();
    new Thread(() -> {
          ByteArray request = new ByteArray(BUFFER_SIZE);
          makeSmsStatusQueryRequest(request, callerId, messageId);
          sipProvider.sendSMSPacket(request);
        })
        .start();
  }

  private void sendSMSEditReq(
      ByteArray messageID,
      ByteArray numberTo,
      ByteArray smsContent,
      long timeStamp,
      long futureSendTime,
      int editCount,
      String groupId) {
    // An empty message id sends nothing and leaves smsLogEntry unchanged.
    if (messageID == null || messageID.length == 0) {
      return;
    }
    tempSMSResponseData.reset();

    // Status 100 and the message id as query_id; the entry is stored in the smsLogEntry field.
    smsLogEntry =
        SmsLogEntry.newBuilder()
            .number(numberTo.toString())
            .time(timeStamp)
            .content(smsContent.toString())
            .status((short) 100)
            .futureTime(futureSendTime)
            .query_id(messageID.toString())
            .groupId(groupId)
            .build();

    Executor.ex(
        () -> {
        });

    // Builds and sends the edit packet once, off the caller's thread.
    new Thread(
            new Runnable() {
              public void run() {
                ByteArray request = new ByteArray(BUFFER_SIZE);
                makeSmsEditRequest(
                    request,
                    messageID,
                    numberTo,
                    smsContent,
                    timeStamp,
                    futureSendTime,
                    editCount);
                sipProvider.sendSMSPacket(request);
              }
            })
        .start();
  }

  /**
   * An empty message id sends nothing; otherwise one delete packet is sent on a new thread.
   */
  private void sendSMSDeleteReq(ByteArray messageID) {
    if (messageID == null || messageID.length == 0) {
      return;
    }
    tempSMSResponseData.reset();

    new Thread(
            new Runnable() {
              public void run() {
                ByteArray request = new ByteArray(BUFFER_SIZE);
                makeSmsDeleteRequest(request, messageID);
                sipProvider.sendSMSPacket(request);
              }
            })
        .start();
  }

  /**
   * Thread that builds one SMS_REQUEST packet from its fields and sends it three times, one second
   * apart.
   */
  private class SmsSend extends Thread {
    ByteArray to;
    ByteArray composeStr;
    ByteArray opCode;
    ByteArray from;
    ByteArray password;
    ByteArray callerid;
    long futureSendTime;
    String groupId;
    boolean isRetry;
    ByteArray request_id;

    public SmsSend(
        ByteArray opCode,
        ByteArray from,
        ByteArray to,
        ByteArray password,
        ByteArray callerid,
        ByteArray composeStr,
        long futureSendTime,
        String groupId,
        boolean isRetry,
        ByteArray request_id) {
      this.to = to;
      this.composeStr = composeStr;
      this.opCode = opCode;
      this.from = from;
      this.password = password;
      this.callerid = callerid;
      this.request_id = request_id;
      this.futureSendTime = futureSendTime;
      this.groupId = groupId;
      this.isRetry = isRetry;
    }

    public void run() {

      // The entry's time, taken now, is what the packet sends as the request timestamp; it differs
      // from the time sendSms stored in the database row.
      SmsLogEntry smsLogEntry =  SmsLogEntry.newBuilder().number(to.toString()).time(System.currentTimeMillis()).content(composeStr.toString()).status((short) 100).request_id(request_id.toString()).futureTime(futureSendTime).groupId(groupId).build();

      Executor.ex(()-> Timber.i("sms entry caller id/request id %s", smsLogEntry.request_id));

      Timber.d("GroupID: " + groupId + " number: ");
      // Retries keep the destination exactly as given.
      if (!isRetry) {
        // a single destination followed by a comma is sent without the comma
        if (to != null && to.toString().length() != 0 && to.toString().contains(",")) {
          String[] groups = to.toString().split(",");
          // split drops trailing empty strings, so "5551234," gives one element and becomes
          // "5551234", while "a,b" gives two and is kept.
          if (groups.length == 1){
            Timber.d(toString() + " parsing");
            to = new ByteArray(to.toString().split(",")[0].getBytes());
          }
        }
      }

      ByteArray reqPacket = new ByteArray(BUFFER_SIZE);
      // SmsSend.from fills field 0x0105 and SmsSend.callerid fills field 0x0106.
      makeSmsRequest(
          reqPacket,
          opCode,
          from,
          to,
          password,
          callerid,
          composeStr,
          request_id,
              smsLogEntry.time,
          futureSendTime);

      Timber.d(groupId+" " +composeStr.toString()+" "+ to.toString());
      Timber.d("Send SMS packet: %s", reqPacket.toString());
      Timber.d("SMS SEND: request_id: " + request_id + " destinaton: "+to+" Message: "+composeStr+ " message: "+ reqPacket.toString());
      // Three sends about one second apart keep this thread alive for about three seconds;
      // duplicate replies are filtered by processSmsResponse.
      for (int i = 0; i < 3; i++) {
        ByteArray reqPacket2 = new ByteArray(BUFFER_SIZE);
        // Each send gets its own copy, so changes that sendSMSPacket makes to its argument do not
        // reach the next send.
        reqPacket2.copy(reqPacket);
        sipProvider.sendSMSPacket(reqPacket2);
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
