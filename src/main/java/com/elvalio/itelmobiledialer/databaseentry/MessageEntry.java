package com.elvalio.itelmobiledialer.databaseentry;

/**
 * An instant message, one-to-one or of a group: type 0 out, 1 in, 2 system; status 0 unread,
 * 1 read; delivery_status 100, 200 or 404.
 */
public class MessageEntry {
    public String number;
    public String groupId;
    public String content;
    public String callerId;
    public int type;
    public long time;
    public int status;
    public short delivery_status;
}
