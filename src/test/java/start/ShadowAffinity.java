package start;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Every test's Activity (robolectric.properties): Robolectric's finishAffinity() finishes only the
 * activity itself; this one keeps that it was called, so that Host also finishes the activities below
 * it in the task, as Android does.
 */
@Implements(Activity.class)
public class ShadowAffinity extends ShadowActivity {
    boolean finishedAffinity;

    @Implementation
    protected void finishAffinity() {
        super.finishAffinity();
        finishedAffinity = true;
    }
}
