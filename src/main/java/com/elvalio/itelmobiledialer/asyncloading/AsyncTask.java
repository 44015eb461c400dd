/*
 * Runs a task in three steps: onPreExecute on the thread that calls execute, doInBackground on an
 * executor, then onPostExecute on the main thread with its result. execute submits to one shared
 * cached thread pool, so several tasks can run in parallel, while executeOnExecutor lets the
 * caller pick the executor. The object keeps no state of its own and returns itself.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's own AsyncTask: onPreExecute on the caller's thread, doInBackground on the executor,
 * onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        // Bound to the main looper rather than the caller's, so onPostExecute reaches the main
        // thread even when execute was called from a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
