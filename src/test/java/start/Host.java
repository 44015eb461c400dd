package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Plays the Android system's part for the app under Robolectric: starts the activities and services
 * the app asks for, keeps the back stack, hands results back, and lets a user's taps, typing and
 * back presses reach the screen in front.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int pushes;

    public Host() {
        ShadowVoiceTrack.microphone();
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
    }

    /** The media player opens any existing sound file, for as long as the file's sound lasts. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File((String) ReflectionHelpers.getField(source, "dataSource")))) {
            return new ShadowMediaPlayer.MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts the app as the launcher does. */
    public Host launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    public Host start(Intent intent) {
        open(intent, null, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Lets the app run until nothing more is pending on the main thread. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            Activity top = top();
            ShadowActivity.IntentForResult next;
            while (top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
                open(next.intent, top, next.requestCode);
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                Service s = services.remove(service.getComponent().getClassName());
                if (s != null) {
                    s.onDestroy();
                }
            }
            for (Entry e : new ArrayList<>(stack)) {
                if (e.controller.get().isFinishing()) {
                    close(e);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, s);
        }
        s.onStartCommand(intent, 0, 1);
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name != null && name.endsWith("SignInHubActivity") && caller != null) {
            // The Google account picker: answers with the account the Firebase stand-in is set to.
            Intent account = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(
                    new Account(System.getProperty("firebase.email", ""), "com.google")));
            shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, account);
            return;
        }
        if (intent.hasExtra(SmsRetriever.EXTRA_SMS_MESSAGE) && caller != null) {
            // The SMS User Consent screen: the user lets the app read the SMS.
            shadowOf(caller).receiveResult(intent, Activity.RESULT_OK,
                    new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)));
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("(not an activity of the app, left unanswered: " + intent + ")");
            return;
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            for (Entry e : stack) {
                if (e.controller.get().getClass() == type) {
                    pauseTop();
                    stack.remove(e);
                    stack.add(e);
                    e.controller.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        pauseTop();
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), caller, intent, requestCode));
    }

    private void pauseTop() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
    }

    private void close(Entry e) {
        boolean wasTop = top() == e.controller.get();
        if (wasTop) {
            e.controller.pause().stop();
        }
        e.controller.destroy();
        stack.remove(e);
        if (e.requestCode >= 0 && e.caller != null && stack.stream().anyMatch(o -> o.controller.get() == e.caller)) {
            ShadowActivity finished = shadowOf(e.controller.get());
            shadowOf(e.caller).receiveResult(e.intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The view with this id name (the app's ids first, then Android's) in the dialog or screen in front. */
    public View find(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        if (id == 0) {
            id = top.getResources().getIdentifier(idName, "id", "android");
        }
        Dialog d = dialog();
        View v = d == null ? null : d.findViewById(id);
        if (v == null) {
            v = top.findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return v;
    }

    public void tap(String idName) {
        find(idName).performClick();
        settle();
    }

    /** Taps the shown view, or list row, whose text this is. */
    public void tapText(String text) {
        Dialog d = dialog();
        View v = d == null ? null : withText(d.getWindow().getDecorView(), text);
        if (v == null) {
            v = withText(top().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new IllegalArgumentException("no text " + text + " on " + top().getClass().getSimpleName());
        }
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        v.performClick();
        settle();
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        settle();
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** Lets the app's own threads work for the given time while the main thread keeps running. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /**
     * An SMS reaches the phone (any thread): Google Play services tells the app, which asked for SMS
     * User Consent, with the consent screen to show (answered in open).
     */
    public void sms(String text) {
        Intent consent = new Intent().setPackage("com.google.android.gms").putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS)).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(retrieved));
    }

    /** A Firebase message reaches the app's messaging service, as Google Play services delivers it. */
    public void push(String type, String text) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name;
        ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(
                Class.forName(name).asSubclass(FirebaseMessagingService.class), event).create();
        service.get().onMessageReceived(new RemoteMessage.Builder("app").addData("type", type).addData("number", "operator")
                .addData("message", text).addData("CallID", "push" + ++pushes).build());
        service.destroy();
        settle();
    }

    /** The notifications shown, each as its title and text. */
    public List<String> notifications() {
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + (text == null ? "" : ": " + text));
        }
        return shown;
    }

    /** The pages that the screen in front's WebViews opened. */
    public List<String> pages() {
        List<String> pages = new ArrayList<>();
        webPages(top().getWindow().getDecorView(), pages);
        return pages;
    }

    private static void webPages(View v, List<String> pages) {
        if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
            pages.add(((ShadowWebPage) Shadow.extract(v)).page);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            webPages(((ViewGroup) v).getChildAt(i), pages);
        }
    }

    /** The texts shown by the dialog and screen in front. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            collect(d.getWindow().getDecorView(), texts);
        }
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                texts.add(s.toString());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
