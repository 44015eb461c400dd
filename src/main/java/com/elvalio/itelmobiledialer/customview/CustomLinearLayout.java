package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The letter strip beside the contact list. Each letter gets an equal share of the strip's height,
 * so a touch's y position picks the entry.
 */
public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One entry per first letter of the column, in the cursor's order: {letter, position of the
     * first row with it}. Names that start with no letter share "#".
     */
    public ArrayList<Object[]> createIndex(Cursor cursor, String column) {
        ArrayList<Object[]> index = new ArrayList<>();
        if (cursor == null || cursor.isClosed()) {
            return index;
        }
        HashSet<String> seen = new HashSet<>();
        int col = cursor.getColumnIndex(column);
        for (int i = 0; cursor.moveToPosition(i); i++) {
            String name = cursor.getString(col);
            String letter = TextUtils.isEmpty(name) ? "#" : name.substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (!Character.isLetter(letter.charAt(0))) {
                letter = "#";
            }
            if (seen.add(letter)) {
                index.add(new Object[]{letter, i});
            }
        }
        return index;
    }

    /** Shows the entries' letters, top to bottom, each with the same height. */
    public void loadSideIndex(ArrayList<Object[]> index) {
        removeAllViews();
        for (Object[] entry : index) {
            TextView letter = new TextView(getContext());
            letter.setText((String) entry[0]);
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(10);
            addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
