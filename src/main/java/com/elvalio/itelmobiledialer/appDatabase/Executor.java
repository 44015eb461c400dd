package com.elvalio.itelmobiledialer.appDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs database and bookkeeping work off the calling thread, one task after another.
 */
public class Executor
{
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void ex(Runnable runnable)
    {
        executor.execute(runnable);
    }
}
