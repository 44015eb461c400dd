/*
 * Checks the signed-out start path with Robolectric: the launch activity hands off to the sign-in
 * screen, and confirming the exit dialog from there finishes both screens. The intent the start
 * activity fired is fed into building the sign-in activity, so the second screen runs exactly as
 * it was asked for.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    @Test
    public void signedOutStartShowsSignInAndExitEndsTheApp()
    {
        ActivityController<StartUpActivtiy> start = Robolectric.buildActivity(StartUpActivtiy.class).setup();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(SignupMainActivity.class.getName(), next.getComponent().getClassName());
        // Builds the sign-in screen from the captured intent, so it receives the extras that
        // StartUpActivtiy set.
        SignupMainActivity signIn = Robolectric.buildActivity(SignupMainActivity.class, next).setup().get();
        signIn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key opens an exit confirmation instead of finishing right away, so the test
        // takes the latest dialog and presses its positive button.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish calls run as posted main-looper work, so the looper is drained before the
        // isFinishing checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(signIn.isFinishing());
        assertTrue(start.get().isFinishing());
    }
}
