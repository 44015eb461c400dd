/*
 * Decides where the app goes at launch. onCreate registers a local receiver for exit requests and
 * starts DialerService, and every onResume chooses a target. A signed-in user goes to RootActivity
 * and this activity closes. Otherwise the first resume opens a sign-in screen, and the next resume
 * closes this activity; that resume comes when the user backs out without signing in.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * The launcher: starts the service, then sends a signed-out user to sign in and a signed-in one to
 * the dialer. It stays under the sign-in screens until one of them signs in or asks to exit.
 */
public class StartUpActivtiy extends Activity
{
    private SharedPreferences pref;
    /**
     * Set on the first signed-out resume, so a later resume can tell a return from the sign-in
     * screen apart from the first visit.
     */
    private boolean signInShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Registered in onCreate and removed in onDestroy, so exit requests are heard even while
        // sign-in screens cover this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        startService(new Intent(this, DialerService.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Either test is enough; an empty stored username counts as signed out.
        if (getIntent().getBooleanExtra("loggedin", false) || pref.getString("username", "").length() > 0)
        {
            startActivity(new Intent(this, RootActivity.class));
            finish();
        }
        else if (signInShown)
        {
            finish();
        }
        else
        {
            signInShown = true;
            // The show_login_page preference picks the first sign-in screen; when it is absent the
            // default is SignupMainActivity.
            startActivity(new Intent(this, pref.getBoolean("show_login_page", false) ? SignupFanyTelActivity.class : SignupMainActivity.class));
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver splashReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the presence of the extra matters, not its value; exit also stops the service
            // started in onCreate.
            if (intent.hasExtra("exit"))
            {
                stopService(new Intent(StartUpActivtiy.this, DialerService.class));
                finish();
            }
        }
    };
}
