package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a cursor off the main thread; subclasses run the query in loadInBackground and call
 * registerContentObserver so that a change notified on the URI loads it again.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor>
{
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public SQLiteCursorLoader(Context context)
    {
        super(context);
    }

    protected void registerContentObserver(Cursor cursor, Uri uri)
    {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data)
    {
        if (isReset())
        {
            if (data != null)
            {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted())
        {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed())
        {
            old.close();
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (cursor != null)
        {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null)
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data)
    {
        if (data != null && !data.isClosed())
        {
            data.close();
        }
    }

    @Override
    protected void onReset()
    {
        onStopLoading();
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        cursor = null;
    }
}
