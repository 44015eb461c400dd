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
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import java.util.Arrays;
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

    /** Starts the app as the launcher does; an app that is running is only brought to front, as it already is. */
    public Host launch() {
        if (!stack.isEmpty()) {
            return this;
        }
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
            for (int i = stack.size() - 1; i > 0; i--) {
                if (((ShadowAffinity) Shadow.extract(stack.get(i).controller.get())).finishedAffinity) {
                    stack.subList(0, i).forEach(below -> below.controller.get().finish());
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

    /** The popup window shown in front (a popup menu, a spinner's dropdown), if any. */
    private PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The screen in front; a step needs one. */
    private Activity running() {
        if (top() == null) {
            throw new IllegalArgumentException("the app has ended");
        }
        return top();
    }

    /** The root views of the popup, dialog and screen in front, the front-most first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            if (popup() != null) {
                roots.add(popup().getContentView());
            }
            if (dialog() != null) {
                roots.add(dialog().getWindow().getDecorView());
            }
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** The view with this id name (the app's ids first, then Android's) in the dialog or screen in front. */
    public View find(String idName) {
        Activity top = running();
        int id = id(idName);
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

    /** The id with this name, the app's first, then Android's. */
    private int id(String idName) {
        Activity top = running();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        return id != 0 ? id : top.getResources().getIdentifier(idName, "id", "android");
    }

    public void tap(String idName) {
        find(idName).performClick();
        settle();
    }

    /** Taps the shown view whose text this is as a finger does: the nearest clickable view under the text, else its list row. */
    public void tapText(String text) {
        View v = under(shown(text), false);
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        settle();
    }

    /** Taps the view with this id name in the list row that shows the text. */
    public void tapIn(String idName, String text) {
        View row = shown(text);
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        View v = row.getParent() instanceof AdapterView ? row.findViewById(id(idName)) : null;
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " in a list row showing " + text);
        }
        v.performClick();
        settle();
    }

    /** Presses long on the shown view whose text this is: the nearest long-clickable view under the text, else its list row. */
    public void press(String text) {
        under(shown(text), true).performLongClick();
        settle();
    }

    /** Touches the shown view whose text this is at its middle, down and up, as a finger does. */
    public void touch(String text) {
        View v = shown(text);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** What a finger on v reaches: the nearest view under it that takes the (long) click, else its list row, else v itself. */
    private static View under(View v, boolean longClick) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if ((longClick ? t.isLongClickable() : t.isClickable()) || t.getParent() instanceof AdapterView) {
                return t;
            }
        }
        return v;
    }

    /** The shown view with this text, or a whole line of it; when no view shows it, a list with a row that does scrolls to that row first. */
    private View shown(String text) {
        running();
        for (int pass = 0; pass < 2; pass++) {
            for (View root : windows()) {
                View v = withText(root, text);
                if (v != null) {
                    return v;
                }
            }
            if (pass > 0 || windows().stream().noneMatch(root -> scrollTo(root, text))) {
                break;
            }
            settle();
        }
        throw new IllegalArgumentException("no text " + text + " on " + top().getClass().getSimpleName());
    }

    private static boolean scrollTo(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (withText(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && Arrays.asList(((TextView) v).getText().toString().split("\n")).contains(text)) {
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
        if (popup() != null) {
            popup().dismiss();
        } else if (d != null) {
            d.onBackPressed();
        } else {
            running().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            running().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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

    /** The texts shown by the popup, dialog and screen in front. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collect(root, texts);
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
