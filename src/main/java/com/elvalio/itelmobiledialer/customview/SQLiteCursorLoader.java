package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader over any query: subclasses return the cursor from loadInBackground. Like CursorLoader,
 * it keeps the last cursor, closes the ones it replaces, and loads again when a registered
 * cursor's content changes.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;
    private volatile boolean observing;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    /**
     * Loads again whenever uri is notified as changed. The observer stays registered from the first
     * load on, so a change made while a later load runs (after its query) is not lost.
     */
    protected void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        if (!observing) {
            observing = true;
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
            // A change between this first query and the registration would be missed: load again.
            observer.dispatchChange(false, uri);
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        observing = false;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
