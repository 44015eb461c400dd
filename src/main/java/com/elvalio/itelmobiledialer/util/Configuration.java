package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;

/**
 * The app's build facts shown to the user.
 */
public class Configuration
{
    public static final String VERSION = BuildConfig.VERSION_NAME;
}
