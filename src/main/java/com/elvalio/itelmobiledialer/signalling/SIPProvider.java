package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

/**
 * SIP over UDP to the operator's switch: registration, presence, ping.
 */
public class SIPProvider
{
    public static boolean DEBUG = false;
    public static volatile boolean registrationFlag = false;
    public static volatile boolean publishFlag = false;
    public static String currentBalance;
    private static final StunInfo stunInfo = new StunInfo();

    public int registrationUnrepliedCount = 0;
    private final Context service;

    public SIPProvider(Context service)
    {
        this.service = service;
    }

    public static StunInfo getStunInfo()
    {
        return stunInfo;
    }

    public Context getService()
    {
        return service;
    }

    public void registration(int expires)
    {
    }

    public void publish(String status, String note)
    {
    }

    public void sendPingMessage()
    {
    }
}
