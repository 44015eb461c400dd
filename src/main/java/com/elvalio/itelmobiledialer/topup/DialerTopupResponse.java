package com.elvalio.itelmobiledialer.topup;

/**
 * The server's answer about one top-up: its id, status id and message.
 */
public class DialerTopupResponse {
    public String statusMessage;
    public String topUpID;
    public String statusID;
}
