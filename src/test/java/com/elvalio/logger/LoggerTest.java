/*
 * Tests the file logger. After a share, the log file no longer holds earlier lines but still takes
 * new ones, and an asynchronous share with no mail app installed still calls back. FileProvider's
 * cached roots are cleared before each test.
 */
package com.elvalio.logger;

import static com.elvalio.itelmobiledialer.dialer.GoogleSignUpTest.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the folders it saw first, and each test has folders of its own. */
    @Before
    public void forgetEarlierTestsFolders() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void linesLoggedAfterSharingWithDeletionStillReachTheLogFile() throws Exception {
        // Removes trees planted by earlier tests, so only the ones configured here write.
        Timber.uprootAll();
        Logger.INSTANCE.configureTimber(app, false, true);
        Timber.i("shared");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Logger.INSTANCE.shareFileLogs(activity, new String[]{"dev@example.com"}, "secret", false, true);
        // Lets the work the share posted to the main thread run before logging again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Timber.i("after");
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "Log/AppLog_0.log").toPath()));
        // The line logged before the share is gone, while the line logged after it is the file's
        // last.
        assertFalse(log.contains("shared"));
        assertTrue(log.endsWith(": after\n"));
    }

    @Test
    public void anAsyncShareWithNoMailAppDoesNotCrashTheApp() throws Exception {
        // With this set, starting an activity that nothing resolves throws, as on a phone without
        // a mail app.
        shadowOf(app).checkActivities(true);
        // An array, so the callback lambda can set it.
        boolean[] shared = {false};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Logger.INSTANCE.shareFileLogsAsync(activity, new String[]{"dev@example.com"}, "secret", false, false, () -> shared[0] = true);
        await(() -> shared[0]);
        assertTrue(shared[0]);
    }
}
