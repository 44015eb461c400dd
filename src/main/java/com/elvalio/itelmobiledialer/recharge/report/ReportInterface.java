package com.elvalio.itelmobiledialer.recharge.report;

/**
 * How ReportThread ends: 1 first request failed, 2 second request failed, 3 reply not accepted, 4 done.
 */
public interface ReportInterface
{
    void callback(int status);
}
