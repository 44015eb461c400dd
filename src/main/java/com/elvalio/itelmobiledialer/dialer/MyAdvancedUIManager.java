package com.elvalio.itelmobiledialer.dialer;

import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.TextPosition;

/**
 * The look of the Account Kit phone-login screens.
 */
public class MyAdvancedUIManager
{
    public MyAdvancedUIManager(ButtonType confirmButton, ButtonType entryButton, LoginType loginType, TextPosition textPosition, int themeId)
    {
    }
}
