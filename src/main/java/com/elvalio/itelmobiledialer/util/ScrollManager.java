package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/** Follows a list's scrolling; when a fling ends, the rows are bound again. */
public class ScrollManager implements AbsListView.OnScrollListener
{
    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ScrollManager(BaseAdapter adapter)
    {
        this.adapter = adapter;
    }

    public int getScrollState()
    {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state)
    {
        boolean flingEnded = scrollState == SCROLL_STATE_FLING && state != SCROLL_STATE_FLING;
        scrollState = state;
        if (flingEnded)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }
}
