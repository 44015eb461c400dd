package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import java.lang.reflect.Field;

/**
 * The application as Robolectric runs it in tests: an exception that a thread left running by an
 * earlier test throws is printed, where the app's handler would otherwise end the whole test run.
 * Each test's application starts with no database helper, so none is left over from an earlier
 * test's application (its database and observers). Tests leave the old database open: a loader or
 * service thread of theirs may still be reading it, and would throw if it were closed under it.
 */
public class TestMyApplication extends MyApplication
{
    @Override
    public void onCreate()
    {
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
        {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.out.println("uncaught in " + thread.getName());
                e.printStackTrace(System.out);
            });
        }
        try
        {
            Field helper = DataHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
