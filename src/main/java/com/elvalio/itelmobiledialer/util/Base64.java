/*
 * Decodes Base64 text into bytes with Android's decoder and default flags.
 */
package com.elvalio.itelmobiledialer.util;

public class Base64
{
    public static byte[] decodeToByteArray(String s)
    {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
