package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the bold Avenir face from the app's assets.
 */
public class AvenirBoldTextView extends TextView
{
    public AvenirBoldTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir_Heavy.otf"));
    }
}
