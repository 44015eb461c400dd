/*
 * Small static helpers: a random non-negative int, a network check, the no-internet dialog and the
 * cleanup of a number before it goes to the call log.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.senatel.bbcall.R;

import java.util.Random;

public class Util
{
    private static final Random RANDOM = new Random();

    /** A random number, never negative. */
    public static int random()
    {
        // nextInt with this bound returns 0 up to Integer.MAX_VALUE minus one.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    public static boolean hasConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isInternetAvailable(Context context)
    {
        return hasConnection(context);
    }

    public static void showNoInternetDialog(Activity activity)
    {
        new AlertDialog.Builder(activity).setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_message).setPositiveButton(R.string.ok, null).show();
    }

    /** The number as the call log keeps it: without spaces, dashes, dots or brackets. */
    public static String translateNumberToSaveINCallLog(String number)
    {
        // Whitespace, brackets, dots and dashes are removed and a leading plus is kept: "+880
        // 1712-345678" becomes "+8801712345678"; null gives an empty string.
        return number == null ? "" : number.replaceAll("[\\s().-]", "");
    }
}
