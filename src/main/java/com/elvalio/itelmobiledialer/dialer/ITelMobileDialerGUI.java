/*
 * A process-wide flag for the first run, set to true when the class loads.
 */
package com.elvalio.itelmobiledialer.dialer;

public class ITelMobileDialerGUI
{
    public static boolean FIRST_RUN = true;
}
