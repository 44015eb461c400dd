/*
 * Tests phone-number sign-up against a local sign-up API: a number is typed, a code is requested
 * and SignupApi.codes records what was sent, then the code is entered and verified. Success must
 * store the credentials the account server created and start StartUpActivtiy signed in. A wrong
 * code must create no account, and an SMS the user consented to must fill the code field.
 */
package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.dialer.GoogleSignUpTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.SignupFanyTelActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.senatel.bbcall.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.SignupApi;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest
{
    @Rule
    public StandInRule standIns = new StandInRule();

    /** Types the number, taps "send code" and returns the code the stand-in "sent". */
    private String sendCode(SignupActivity activity, String number) throws Exception
    {
        ((EditText) activity.findViewById(R.id.phone_number)).setText(number);
        activity.findViewById(R.id.send_code).performClick();
        // the app's answer, so that its toast can't come after the verification's
        String sent = activity.getString(R.string.code_sent);
        await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // Codes are stored under the number's digits only, so "+1 555 0100" is looked up as
        // "15550100".
        return SignupApi.codes.get(number.replaceAll("\\D", ""));
    }

    private void verify(SignupActivity activity, String code)
    {
        ((EditText) activity.findViewById(R.id.verification_code)).setText(code);
        activity.findViewById(R.id.verify_button).performClick();
    }

    @Test
    public void typedCodeSignsUpAndStoresTheCredentials() throws Exception
    {
        // Starts from the sign-up choice screen and builds SignupActivity from the intent it
        // fires.
        SignupFanyTelActivity start = Robolectric.buildActivity(SignupFanyTelActivity.class).setup().get();
        start.findViewById(R.id.signup).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        verify(activity, sendCode(activity, "+1 555 0100"));
        await(activity::isFinishing);
        SharedPreferences pref = activity.getSharedPreferences("MobileDialer", 0);
        assertEquals("15550100", pref.getString("username", ""));
        // The password is the one the account server holds for the new account.
        assertEquals(standIns.servers.accounts.get("15550100").password, pref.getString("password", ""));
        assertEquals("15550100", pref.getString("phone", ""));
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartUpActivtiy.class.getName(), next.getComponent().getClassName());
        // StartUpActivtiy is started with "loggedin" set, so it treats the user as signed in.
        assertTrue(next.getBooleanExtra("loggedin", false));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception
    {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Prefixing "9" makes the code differ from the one sent, so verification must fail and no
        // account may exist for the number.
        verify(activity, "9" + sendCode(activity, "15550101"));
        String refused = activity.getString(R.string.wrong_code);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(null, standIns.servers.accounts.get("15550101"));
    }

    @Test
    public void consentedSmsFillsTheCode()
    {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        Intent consent = new Intent("consent");
        // A successful SMS_RETRIEVED broadcast that carries a consent intent, which the activity
        // must launch for a result.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started with request code 2; the activity takes its code from the
        // SMS text in the result, "123456" here.
        assertEquals(2, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your verification code is 123456"));
        assertEquals("123456", ((EditText) activity.findViewById(R.id.verification_code)).getText().toString());
    }
}
