package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A row of sms_log: an SMS (status 2 pending, 0 sent, 1 failed) or a broadcast message
 * (type 3 or 4). sentOrReceived is 0 for sent, 1 for received.
 */
public class SmsLogEntry {
    public long id;
    public String number;
    public long time;
    public String content;
    public short type;
    public short status;
    public short sentOrReceived;
    public String callId;
    public String senderRefId;
}
