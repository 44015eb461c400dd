/*
 * Base list adapter that shows cursor rows under date headers such as "Today", "Yesterday" or a
 * formatted day. The constructor and swapCursor each walk the cursor once, read the named column
 * as epoch milliseconds, and build three indexes keyed by list position. These hold the header
 * text, whether each position is a header, and how many headers fall at or before each position.
 * getCount, getItemViewType and getItem rely on these indexes. getItem only moves the cursor to
 * the matching row, so subclasses read that row straight from the cursor in their view code.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class CursorAdapterWithTimedSectionHeader extends BaseAdapter {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
    protected HashMap<Integer,String> seperatorData; //list position -> header text for each date separator
    protected ArrayList<Integer> upToSeperatorCount; /*for each list position, the number of separators up to it; used to map a list position to a cursor position*/
    /**
     * One entry per list position, true for header positions; it always grows in step with
     * upToSeperatorCount, so the two sizes match.
     */
    private ArrayList<Boolean> isHeader;
    protected Cursor cursor;


    public CursorAdapterWithTimedSectionHeader(Cursor c ,String columnName) {
        this.cursor = c;
        seperatorData = new HashMap<Integer, String>();
        upToSeperatorCount = new ArrayList<Integer>();
        isHeader = new ArrayList<Boolean>();

        // Starts empty so that the first row always opens a header.
        String previousDate="";
        String currentDate="";
        int listPosition = 0;
        int seperatorCount  = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");;
        if (cursor!=null){

            if(cursor.moveToFirst()){
                do {
                    currentDate = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex(columnName))));
                    // A header is added only when the day differs from the previous row's, so the
                    // cursor must be sorted by this column or the same day will get several
                    // headers.
                    if(!previousDate.equals(currentDate)){
                        if(currentDate.equals(dateFormat.format(new Date()))){ // new Date() refers to Today
                            seperatorData.put(listPosition, "Today");
                        }else if(currentDate.equals(dateFormat.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24))))){
                            seperatorData.put(listPosition, "Yesterday");
                        }else{
                            seperatorData.put(listPosition, currentDate);
                        }
                        // A header stores the count from before its own increment. For rows dated
                        // today, today and yesterday, the positions are Today, r0, r1, Yesterday,
                        // r2, with counts 0, 1, 1, 1, 2.
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                        listPosition++;
                        seperatorCount++;
                        previousDate = currentDate;
                    }
                    upToSeperatorCount.add(seperatorCount);
                    isHeader.add(false);
                    listPosition++;
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Rebuilds every index exactly as the constructor does; the old index objects are replaced
     * rather than cleared.
     */
    public void swapCursor(Cursor c,String columnName ){
        cursor = c;

        seperatorData = new HashMap<Integer, String>();
        upToSeperatorCount = new ArrayList<Integer>();
        isHeader = new ArrayList<Boolean>();

        String previousDate="";
        String currentDate="";
        int listPosition = 0;
        int seperatorCount  = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");;
        if (cursor!=null){

            if(cursor.moveToFirst()){
                do {
                    currentDate = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex(columnName))));
                    if(!previousDate.equals(currentDate)){
                        if(currentDate.equals(dateFormat.format(new Date()))){ // new Date() refers to Today
                            seperatorData.put(listPosition, "Today");
                        }else if(currentDate.equals(dateFormat.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24))))){
                            seperatorData.put(listPosition, "Yesterday");
                        }else{
                            seperatorData.put(listPosition, currentDate);
                        }
                        upToSeperatorCount.add(seperatorCount);
                        isHeader.add(true);
                        listPosition++;
                        seperatorCount++;
                        previousDate = currentDate;
                    }
                    upToSeperatorCount.add(seperatorCount);
                    isHeader.add(false);
                    listPosition++;
                } while (cursor.moveToNext());
            }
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
        // Headers plus rows, so the three-row example gives 5; a null or empty cursor gives 0.
        return upToSeperatorCount.size();
    }

    @Override
    public Object getItem(int position) {
        if (cursor!=null){
            // With counts 0, 1, 1, 1, 2, position 4 maps to row 4−2=2, and position 0 (a header)
            // maps to row 0, the first row of its section.
            cursor.moveToPosition(position-upToSeperatorCount.get(position)); //subtract the separators before this list position to get the cursor position
        }

        // Always returns null; callers use the cursor position this call leaves behind.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, so ids shift whenever headers are added or removed.
        return position;
    }
}
