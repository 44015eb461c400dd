package com.elvalio.itelmobiledialer.newsms;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The operator settings the SMS and sign-up code read.
 */
public class Config
{
    public static String getBillingUrl()
    {
        return SIPProvider.getStunInfo().billingUrl;
    }

    public static String getOpCode()
    {
        return SIPProvider.getStunInfo().opCode;
    }
}
