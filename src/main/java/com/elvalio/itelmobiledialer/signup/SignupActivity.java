package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;

/**
 * Phone sign-up.
 */
public class SignupActivity extends Activity
{
}
