package com.elvalio.itelmobiledialer.util;

/**
 * The application as Robolectric runs it in tests: an exception that a thread left running by an
 * earlier test throws is printed, where the app's handler would otherwise end the whole test run.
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
        super.onCreate();
    }
}
