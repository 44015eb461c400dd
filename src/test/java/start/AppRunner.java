/*
 * Drives the app from a step file for manual runs. It puts servers on fixed ports, takes accounts
 * and contacts from system properties, then prints one report after the launch and after each
 * step. Host carries out the steps, and SMS the signup API sends go to Host.sms until the run
 * ends. A step that throws IllegalArgumentException is printed with !! and the run goes on; any
 * other exception ends it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SignupApi;
import standin.StandIns;

/**
 * The README's start: runs the stand-in servers, then the app from its launcher intent, and plays
 * the user's steps from the file named by -Dsteps (one a line: tap ID, tap ID TEXT, choose TEXT, press TEXT,
 * touch TEXT, type ID TEXT, back, wait SECONDS, launch).
 * After each step it prints the screen in front with its texts and saves target/start/NN.png.
 * -Daccounts=user:password:balance[:did...][,...] creates accounts (with their DIDs) on the stand-ins;
 * -Dcontacts=name:number[:number...][,...] puts contacts in the phone's contacts.
 * The step push TYPE TEXT delivers a push message; the report also gives the pages that WebViews opened and the
 * notifications shown. The billing stand-in's SMS reach the phone that Host plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private final File out = new File("target/start");
    /**
     * Numbers the saved pictures as 00.png, 01.png and so on; it grows only when a picture is
     * actually saved.
     */
    private int shot = 0;
    /**
     * Counts the toasts already printed, so each report prints only the newer ones.
     */
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        // Ports default to 8080, 5060 and 9090 unless billingPort, switchPort or topupPort are
        // set.
        StandIns servers = new StandIns().start(Integer.getInteger("billingPort", 8080), Integer.getInteger("switchPort", 5060), Integer.getInteger("topupPort", 9090));
        // An empty property splits into one empty string, which the check skips.
        for (String account : System.getProperty("accounts", "").split(",")) {
            if (!account.isEmpty()) {
                String[] a = account.split(":");
                // Needs user, password and balance; the rest are DIDs joined by commas, so
                // alice:pw:5:111:222 gives dids 111,222, and no DIDs gives an empty string.
                servers.accounts.create(a[0], a[1], a[2]).data.put("dids", String.join(",", Arrays.copyOfRange(a, 3, a.length)));
            }
        }
        TestContactsProvider.install();
        for (String contact : System.getProperty("contacts", "").split(",")) {
            if (!contact.isEmpty()) {
                String[] c = contact.split(":");
                TestContactsProvider.add(c[0], Arrays.copyOfRange(c, 1, c.length));
            }
        }
        out.mkdirs();
        Host host = new Host();
        SignupApi.phone = host::sms;
        host.launch();
        report(host, "start");
        String steps = System.getProperty("steps", "");
        List<String> lines = steps.isEmpty() ? Collections.emptyList() : Files.readAllLines(new File(steps).toPath());
        for (String line : lines) {
            // Splits into at most three words, so the last keeps its spaces: tap row Hello world
            // gives tap, row and Hello world.
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            try {
                switch (w[0]) {
                    case "tap": if (w.length > 2) host.tapIn(w[1], w[2]); else host.tap(w[1]); break;
                    // Drops "choose " (seven characters), so the whole rest of the line is the
                    // text, spaces included; press and touch drop six.
                    case "choose": host.tapText(line.trim().substring(7)); break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "press": host.press(line.trim().substring(6)); break;
                    case "touch": host.touch(line.trim().substring(6)); break;
                    case "launch": host.launch(); break;
                    case "back": host.back(); break;
                    // Seconds may be fractional: wait 0.5 waits 500 ms.
                    case "wait": host.waitFor((long) (Double.parseDouble(w[1]) * 1000)); break;
                    case "push": host.push(w[1], w.length > 2 ? w[2] : ""); break;
                    default: throw new IllegalArgumentException("unknown step: " + line);
                }
            } catch (IllegalArgumentException e) {
                System.out.println("!! " + e.getMessage());
            }
            // The report follows even a failed step, so the output shows where the screen stood.
            report(host, line.trim());
        }
        SignupApi.phone = null;
        servers.stop();
    }

    private void report(Host host, String step) throws Exception {
        String screen = host.top() == null ? "(the app has ended)" : host.top().getClass().getSimpleName();
        System.out.println("== " + step + " -> " + screen);
        for (String text : host.texts()) {
            System.out.println("   | " + text);
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast t : shown.subList(toasts, shown.size())) {
            System.out.println("   toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        }
        toasts = shown.size();
        for (List<short[]> track : ShadowVoiceTrack.PLAYED.values()) {
            // Each buffer in a track counts as 10 ms, and the latest sound is named by which
            // frequency ShadowVoiceTrack.tone scores above 0.5.
            System.out.println("   sound: " + track.size() * 10 + " ms played, lately " + (ShadowVoiceTrack.tone(track, 30, 425) > 0.5 ? "the ring-back tone"
                    : ShadowVoiceTrack.tone(track, 30, ShadowVoiceTrack.MICROPHONE_HZ) > 0.5 ? "the microphone's tone" : "other sound or silence"));
        }
        for (String notification : host.notifications()) {
            System.out.println("   notification: " + notification);
        }
        // Pages and the picture need a screen, so they are left out once the app has ended.
        if (host.top() == null) {
            return;
        }
        for (String page : host.pages()) {
            System.out.println("   page: " + page);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog is pictured in place of the screen under it.
        save(d != null && d.isShowing() ? d.getWindow().getDecorView() : host.top().getWindow().getDecorView());
    }

    private void save(View v) throws Exception {
        // A view not laid out yet has no size, and a bitmap of zero width or height cannot be
        // made.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File(out, String.format("%02d.png", shot++));
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("   picture: " + f);
    }
}
