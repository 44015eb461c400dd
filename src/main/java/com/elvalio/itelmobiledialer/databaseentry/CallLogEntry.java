package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A row of the call log: type 0 dialed, 1 answered, 2 missed, 3 call-through, 4 broadcast;
 * time and duration in ms.
 */
public class CallLogEntry {
    public String number;
    public int type;
    public long time;
    public long duration;
    public String recordedFilePath = "";
    public String content;
}
