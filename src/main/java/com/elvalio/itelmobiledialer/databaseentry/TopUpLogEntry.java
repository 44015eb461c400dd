package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A mobile top-up request; status 2 or 3 while it is pending.
 */
public class TopUpLogEntry {
    public int topupid;
    public String number;
    public String amount;
    public long time;
    public int status;
}
