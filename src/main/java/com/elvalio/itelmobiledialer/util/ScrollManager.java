package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Keeps a list's scroll state, so that rows can skip loading photos while the list flings; when a
 * fling ends the rows are bound again and get their photos.
 */
public class ScrollManager implements AbsListView.OnScrollListener {

    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ScrollManager(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        boolean flung = scrollState == SCROLL_STATE_FLING;
        scrollState = state;
        if (flung && state != SCROLL_STATE_FLING) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
