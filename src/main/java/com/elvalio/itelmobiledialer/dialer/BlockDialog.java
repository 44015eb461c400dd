package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A "please wait" dialog that the user cannot dismiss; the work that shows it dismisses it.
 */
public class BlockDialog extends ProgressDialog
{
    public BlockDialog(Context context, String message)
    {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
    }
}
