package com.elvalio.itelmobiledialer.did;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * An on/off toggle. setChecked tells the listener when the state changes; a tap toggles it.
 */
public class SwitchButton extends Switch
{
    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    public SwitchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        super.setOnCheckedChangeListener((button, isChecked) -> listener.onCheckedChanged(this, isChecked));
    }
}
