/*
 * Base adapter that mixes date header rows into a cursor's rows, grouping them by the day of a
 * timestamp column named by OrderBy. The constructor walks the cursor once and builds per-position
 * lists: whether each list position is a header, and how many headers come at or before it.
 * Subclasses supply the views, using getItemViewType to tell the two kinds apart.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.widget.BaseAdapter;

import com.senatel.bbcall.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class CursorAdapterWithTimedSectionHeader extends BaseAdapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;


    protected Cursor cursor;
    /**
     * Keyed by the list position of each header, holding "today", "yesterday" or the formatted
     * date.
     */
    protected HashMap<Integer, String> seperatorData;
    /**
     * For each list position, the number of headers at or before it, so position minus this value
     * is the cursor row.
     */
    protected ArrayList<Integer> upToSeperatorCount;
    private ArrayList<Boolean> isHeader;


    public CursorAdapterWithTimedSectionHeader(Context context, Cursor curs, String OrderBy) {
        cursor = curs;
        seperatorData = new HashMap<Integer, String>();
        upToSeperatorCount = new ArrayList<Integer>();
        isHeader = new ArrayList<Boolean>();
        SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");

        if (cursor != null && cursor.moveToFirst()) {
            String prevEntry = "";
            int seperatorIndex = 0;
            int itemIndex = 0;
            do {
                // Adjacent rows with the same day string share one header, so the cursor is
                // expected to be sorted by this column.
                String entry = format.format(new Date(cursor.getLong(cursor.getColumnIndex(OrderBy))));

                if (!prevEntry.equals(entry)) {

                    //Means a new Section
                    if (entry.equals(format.format(new Date())))
                        seperatorData.put(seperatorIndex, context.getString(R.string.today));
                    else if (entry.equals(format.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000))))
                        seperatorData.put(seperatorIndex, context.getString(R.string.yesterday));
                    else
                        seperatorData.put(seperatorIndex, entry);

                    // Example: two rows on one day, then a row on another day, give positions
                    // header(0), row0(1), row1(1), header(1), row2(2).
                    upToSeperatorCount.add(itemIndex);
                    isHeader.add(true);
                    seperatorIndex++;
                    itemIndex++;
                    prevEntry = entry;

                }
                upToSeperatorCount.add(itemIndex);
                isHeader.add(false);
                seperatorIndex++;
            } while (cursor.moveToNext());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader.get(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return upToSeperatorCount.size();
    }

    @Override
    public Object getItem(int position) {
        int index = upToSeperatorCount.get(position);
        // Moves the shared cursor to the row for this position so the caller can read it; the
        // method itself returns null.
        cursor.moveToPosition(position - index);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
