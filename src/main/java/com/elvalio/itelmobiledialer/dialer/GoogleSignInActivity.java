/*
 * Signs the user in with Google, exchanges that account for a Firebase user, and sends a fresh
 * Firebase ID token, the altered email and the uid to FirebaseVerifyAsyncTask. The task reports
 * back through the OnFirebaseVerifyListener callbacks. On success they recover the password by XOR
 * with the stored email and then the returned key. They store the username and password in the
 * "MobileDialer" preferences, broadcast a SIP provider restart, open StartUpActivtiy and close
 * this screen. Sign-in can start only after the terms toggle is on, and emailForDecryption must be
 * set before the verify task runs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.elvalio.itelmobiledialer.firebase.FirebaseVerifyAsyncTask;
import com.elvalio.itelmobiledialer.firebase.OnFirebaseVerifyListener;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.EventTracker;
import com.senatel.bbcall.R;

import timber.log.Timber;

public class GoogleSignInActivity extends AppCompatActivity implements OnFirebaseVerifyListener {

    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth auth;
    private Handler handler;
    private SharedPreferences pref;
    private GoogleSignInClient googleSignInClient;
    /**
     * Flipped by onClick; the sign-in button does nothing but show a toast while this is false,
     * and each new instance starts unagreed.
     */
    private boolean isOkWithTerms = false;
    /**
     * The user's email with '@' replaced by '_', used as the first XOR key in both onVerifySuccess
     * overloads. It is assigned in the token callback just before the verify task starts, and
     * stays empty until then.
     */
    String emailForDecryption = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_in);
        Timber.e("Result Acquired %s", 15);
        handler = new Handler(getMainLooper());
        pref = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // The ID token requested here is what onActivityResult hands to firebaseAuthWithGoogle to
        // build the Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        auth = FirebaseAuth.getInstance();
        // When a Firebase user already exists, the Google client is signed out so the next sign-in
        // goes through the Google flow again.
        if(auth.getCurrentUser() != null) {
            mGoogleSignInClient.signOut();
        }

        findViewById(R.id.sign_in_button).setOnClickListener((View view) -> {
            if(isOkWithTerms == false) {
                Toast.makeText(GoogleSignInActivity.this, "You have to agree with Terms and Conditions", Toast.LENGTH_LONG).show();
                return;
            }

            // Both branches end in signIn(); the only difference is that an existing Firebase
            // session first signs the Google client out.
            if(auth.getCurrentUser() == null) {
                Toast.makeText(GoogleSignInActivity.this, "Logging In", Toast.LENGTH_SHORT).show();
                signIn();
            } else {
                mGoogleSignInClient.signOut();
                signIn();
            }

        });


        ((TextView)findViewById(R.id.tvTerms)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.tvPrivacy)).setMovementMethod(LinkMovementMethod.getInstance());
        // The links are made clickable before stripUnderlines swaps their spans, and the
        // replacement spans stay clickable because they are still URLSpans.
        stripUnderlines((TextView)findViewById(R.id.tvTerms));
        stripUnderlines((TextView)findViewById(R.id.tvPrivacy));
    }

    private void signIn() {
        Timber.e("Sign In Intent Launched");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Timber.e("Result Acquired %s", resultCode);
        Timber.e("Request Code %s", requestCode);

        // Results with any other request code are ignored here.
        if(requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {

                // getResult throws ApiException when the Google sign-in failed or was cancelled,
                // so the flow stops at the toast in the catch block.
                GoogleSignInAccount account = googleSignInAccountTask.getResult(ApiException.class);
                Timber.i("[onActivityResult] account received");
                firebaseAuthWithGoogle(account.getIdToken());

            }catch (ApiException e) {
                Timber.e("[onActivityResult] exception %s", e.toString());
                Toast.makeText(getApplicationContext(), "Log In Failed", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds a Firebase credential from the Google ID token with no access token. Only on a
     * successful Firebase sign-in does it wait 2000 ms on the main handler, then fetch the current
     * user's token and start server verification.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        Timber.i("[firebaseAuthWithGoogle] idToken received");
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()) {
                            Toast.makeText(GoogleSignInActivity.this, R.string.successful_signin, Toast.LENGTH_SHORT).show();
                            handler.postDelayed(() -> {
                                FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
                                if (mUser != null) {
                                    // Passing true forces Firebase to fetch a new ID token instead
                                    // of returning a cached one.
                                    mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            if(task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();
                                                Timber.d("onComplete: token received");
                                                Timber.d("onComplete: uid: " + mUser.getUid());
                                                String email = mUser.getEmail();
                                                email = email.replaceAll("@", "_");
                                                // This must be set before the task is started,
                                                // because its success callback reads it.
                                                emailForDecryption = email;
                                                Timber.i("email " + email);

                                                Timber.e("Sending Log In Request");
                                                // The activity is passed both as context and as the
                                                // listener, so the task's outcome arrives in
                                                // onVerifySuccess or onVerifyFailed.
                                                new FirebaseVerifyAsyncTask(idToken, email, mUser.getUid(), GoogleSignInActivity.this, GoogleSignInActivity.this)
                                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                // Logs the stored username five seconds later, for
                                                // diagnostics only.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Timber
                                                                .tag("SignInPost")
                                                                .d("%s", getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", ""));
                                                    }
                                                }, 5000);

                                                // The restart broadcast is sent here, before
                                                // credentials are stored, and again in
                                                // onVerifySuccess after they are written.
                                                restartSipProvider();
                                            } else {
                                                Timber.d("onComplete: error %s", task.getException().getLocalizedMessage());
                                            }
                                        }
                                    });
                                }
                            }, 2000);
                        }
                    }
                });
    }

    @Override
    public void onVerifySuccess(String encryptedPassword, String pinNumber, String key) {
        Timber.tag("Firebase").d("On Verify %s", pinNumber);
        Timber.d("onVerifySuccess: number->" + pinNumber);
        Timber.d("onVerifySuccess: password received");

        // XOR undoes itself, so each character becomes encrypted ^ email[i % emailLen] ^ key[i %
        // keyLen]. The result has the same length as encryptedPassword.
        String dPass = xorEncrypt(xorEncrypt(encryptedPassword, emailForDecryption), key);
        Timber.d("onVerifySuccess: password decrypted");

        // apply() writes to disk in the background, but the in-memory value is updated at once, so
        // the getString just after reads the new number.
        pref.edit().putString("username", pinNumber).apply();
        Timber.tag("Firebase").d("onVerifySuccess: number->%s", pref.getString("username", ""));

        pref.edit().putString("password", dPass).apply();
        Timber.tag("Firebase").d("onVerifySuccess: password stored");

        Toast.makeText(GoogleSignInActivity.this, getString(R.string.signup_successful),
                Toast.LENGTH_SHORT).show();

        restartSipProvider();

        // Reads back the username just stored, so the tracker gets pinNumber.
        EventTracker.registrationEventTracker(GoogleSignInActivity.this, pref.getString("username", ""));
        startActivity(new Intent(GoogleSignInActivity.this,
                StartUpActivtiy.class).putExtra("loggedin", true));

        // Clears the shared static flag before finishing so the service sees the signup screen as
        // gone.
        DialerService.signupActivityRunning = false;
        finish();
    }

    /**
     * Mirrors the three-argument overload, except that the username is written with commit(),
     * which blocks until the write is done.
     */
    @Override
    public void onVerifySuccess(String encryptedPassword, String pinNumber, String key, String toastMessage)
    {
        Timber.d("onVerifySuccess: number->" + pinNumber);
        Timber.d("onVerifySuccess: password received");

        String dPass = xorEncrypt(xorEncrypt(encryptedPassword, emailForDecryption), key);
        Timber.d("onVerifySuccess: password decrypted");

        pref.edit().putString("username", pinNumber).commit();
        Timber.d("onVerifySuccess: number->" + pref.getString("username", ""));
        pref.edit().putString("password", dPass).apply();

        Toast.makeText(GoogleSignInActivity.this, getString(R.string.signup_successful),
                Toast.LENGTH_SHORT).show();

        restartSipProvider();

        EventTracker.registrationEventTracker(GoogleSignInActivity.this, pref.getString("username", ""));
        startActivity(new Intent(GoogleSignInActivity.this,
                StartUpActivtiy.class).putExtra("loggedin", true));

        DialerService.signupActivityRunning = false;
        finish();
    }

    /**
     * Shows a fixed toast and leaves the activity open, so the user can press sign-in again.
     */
    @Override
    public void onVerifyFailed(String message) {
        Toast.makeText(GoogleSignInActivity.this, "Google Sign In Verification failed from iTel Server",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * XORs each character with the key character at i modulo the key length, so the key repeats.
     * For message "abc" and key "xy", the key indices are 0, 1, 0. The output length equals the
     * message length. A non-empty message with an empty key throws ArithmeticException from the
     * modulo.
     */
    private static String xorEncrypt(String message, String key)
    {
        StringBuilder encryptedMsg = new StringBuilder();

        for (int i = 0; i < message.length(); i++)
        {
            encryptedMsg.append((char) (message.charAt(i) ^ key.charAt(i % key.length())));
        }

        return encryptedMsg.toString();
    }

    /**
     * Sends the intent through LocalBroadcastManager, so only receivers registered in this process
     * for that action get it. The extra carries an empty string as its value.
     */
    private synchronized void restartSipProvider(){
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Casts v to ImageView, so it must be bound to an ImageView. It flips the terms flag and shows
     * the matching checked or unchecked image.
     */
    public void onClick(View v) {
        isOkWithTerms = !isOkWithTerms;
        if(isOkWithTerms) {
            ((ImageView)v).setImageResource(R.drawable.checked);
        }
        else {
            ((ImageView)v).setImageResource(R.drawable.unchecked);
        }
    }

    @Override
    public void onBackPressed() {


        // The button roles are swapped: the positive button is labelled "no" and just dismisses
        // the dialog, while the negative one, labelled "yes", performs the real back action.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setMessage(R.string.exit_confirmation)
                .setTitle(R.string.exit_title)
                .setPositiveButton(R.string.no_button, null)
                .setNegativeButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Calls the superclass's onBackPressed directly; calling this override
                        // again would only reopen the dialog.
                        GoogleSignInActivity.super.onBackPressed();
                    }

                }).create().show();
    }

    /**
     * Keeps the URL and click handling of URLSpan; updateDrawState lets the parent apply link
     * styling first and then turns off only the underline.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Copies the view's text into a new SpannableString and replaces each URLSpan with an
     * underline-free one over the same start and end, using flags 0. The copy has to be set back
     * on the view for the change to show.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

}
