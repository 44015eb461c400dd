package com.elvalio.itelmobiledialer.util;

/**
 * A store purchase as the older billing helper described it: the payload the app attached to it.
 */
public class Purchase
{
    private final String developerPayload;

    public Purchase(String developerPayload)
    {
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload()
    {
        return developerPayload;
    }
}
