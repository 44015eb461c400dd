/*
 * Shows the message history as a searchable list, grouped under per-day headers. Each keystroke in
 * the search box goes through onQueryTextChange, which restarts loader 0. loadInBackground then
 * rereads the box and loads either all logs or SearchMessage results. Binding the last row
 * restarts the loader while stop is false. onLoadFinished compares the new row count with the
 * previous one: if the count changed, it restores the scroll position that bindView recorded; if
 * not, it sets stop, which ends that cycle. The adapter caches contact names and photos by number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.SQLiteCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.senatel.bbcall.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class IMSHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Row child views, looked up once in newView and read back from the row's tag in bindView.
     */
    static class ViewHolder {
        TextView header;
        TextView name;
        TextView number;
        ImageView contactImage;
        TextView time;
        ImageView type;
        TextView message;
        TextView notification;
        LinearLayout content;
        LinearLayout head;
    }

    private ViewGroup layout = null;
    private Handler handler = null;
    private Bundle savedInstanceState = null;
    private ListView imsHistory;
    private EditText search;
    private CursorAdapter adapter;
    /**
     * selection and view_y hold the first visible position and its top offset. They are recorded
     * on every bind and reapplied in onLoadFinished.
     */
    private int selection = 0;
    private int count = 1;
    private final int NUM_COUNT = 50;
    /**
     * num_row is the row count of the latest load, written in loadInBackground. prev_num_row is
     * the count the last time it changed.
     */
    private int num_row = 0;
    private int prev_num_row = 0;
    /**
     * mCurFilter is set by onQueryTextChange and then overwritten in loadInBackground from the
     * search box text.
     */
    String mCurFilter;
    private int view_y = 0;
    /**
     * stop turns true when a load returns the same row count as the one before, which blocks
     * bindView from restarting the loader again.
     */
    private boolean stop = false;
    private ScrollManager mScrollManager;

    public static Fragment newInstance(Context context) {
        IMSHistoryFragment fragment = new IMSHistoryFragment();
        return fragment;
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(
                R.layout.ims_history_layout, null);
        search = (EditText) layout.findViewById(R.id.searchText);
        search.addTextChangedListener(new SearchTextWatcher());
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Loader id 0; the same id is used for every restartLoader call below.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
        imsHistory = (ListView) layout.findViewById(R.id.ims_history);
        adapter = new IMSHistoryAdapter(null);
        mScrollManager = new ScrollManager(adapter);
        imsHistory.setOnScrollListener(mScrollManager);
        imsHistory.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // hideKeypad needs search, which onCreateView sets.
        hideKeypad();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeypad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    // search is only set in onCreateView. Until then, the filter left by
                    // onQueryTextChange is used.
                    if (search != null)
                        mCurFilter = search.getText().toString();
                    // An empty filter lists all logs, the groups' too; any other text goes to
                    // SearchMessage.
                    if (mCurFilter == null || mCurFilter.equals("")) {
                        cursor = DataHelper.getInstance(
                                getActivity()).getCombinedMessageLogs();
                    } else {
                        cursor = DataHelper.getInstance(
                                getActivity()).SearchMessage(mCurFilter);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // This count drives both the last-row check in bindView and the change test in
                    // onLoadFinished.
                    num_row = cursor.getCount();
                    registerContentObserver(cursor, DataHelper.MESSAGE_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // Trace: a first load of 20 rows gives 20 != 0, so the position is restored, prev_num_row
        // becomes 20 and stop is false. Binding row 19 then restarts the loader; if it again
        // returns 20 rows, stop turns true. A later load of 21 rows clears stop again.
        if (num_row != prev_num_row) {
            // Puts back the first visible row and its pixel offset as recorded in bindView, so
            // swapping the cursor does not jump the list.
            imsHistory.setSelectionFromTop(selection, view_y);
            prev_num_row = num_row;
            count++;
            stop = false;
        } else {
            stop = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private class IMSHistoryAdapter extends CursorAdapter {

        /**
         * Keyed by number, and null results are stored too, because containsKey marks them as
         * already looked up. Nothing here clears these caches, so contact changes show only once a
         * new adapter is created.
         */
        private HashMap<String, String> nameCache = new HashMap<String, String>();
        private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

        public IMSHistoryAdapter(Cursor cursor) {
            super(getActivity(), cursor, false);
        }
        
        /**
         * Returning false makes ListView ask isEnabled per position instead of treating every row
         * as enabled.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true when this row's day, formatted as "dd, MMM yyyy" in the default time zone,
         * differs from the previous row's day. It moves the cursor back one row and then returns
         * it to its position, so the caller's position is unchanged. For the first row,
         * moveToPosition(-1) fails and previousDate stays "", so a header is shown.
         */
        public boolean isHeader(Cursor cursor) {
            int position = cursor.getPosition();

            SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
            String currentDate = format.format(cursor.getLong(cursor
                    .getColumnIndex("date")));
            String previousDate = "";
            if (cursor.moveToPosition(position - 1)) {
                previousDate = format.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
            }
            cursor.moveToPosition(position);
            return previousDate.equalsIgnoreCase("")
                    || !currentDate.equalsIgnoreCase(previousDate);
        }
        
        public void bindView(View view, Context context, Cursor cursor) {
            // Records the scroll state on each bind, for onLoadFinished to restore after a reload.
            selection = imsHistory.getFirstVisiblePosition();
            View v = imsHistory.getChildAt(0);
            view_y = (v == null) ? 0 : v.getTop();

            // Binding the last loaded row, at position num_row - 1, triggers a reload unless the
            // previous load brought no new rows.
            if (cursor.getPosition() == num_row - 1) {
                if (!stop)
                    getLoaderManager().restartLoader(0, null, IMSHistoryFragment.this);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            final String number = cursor.getString(cursor
                    .getColumnIndex("number"));
            String message = cursor.getString(cursor
                    .getColumnIndex("messagecontent"));
            int type = cursor.getInt(cursor
                    .getColumnIndex("messagetype"));
            final long date = cursor.getLong(cursor
                    .getColumnIndex("date"));
            final long _id = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            // A group's row (only in the unfiltered list) shows the group's name and opens its chat.
            int groupColumn = cursor.getColumnIndex("groupid");
            // getColumnIndex returns -1 when the cursor has no groupid column; groupId is then
            // null.
            final String groupId = groupColumn < 0 ? null : cursor.getString(groupColumn);

            if(isHeader(cursor)) {
                holder.head.setVisibility(View.VISIBLE);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
                String curDate = dateFormat.format(date);
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd, MMM yyyy");
                String today = dateFormat2.format(new Date());
                // The header reads "today" for the current date, "yesterday" for the date
                // 86,400,000 ms (1000*60*60*24) before now, and the formatted date otherwise.
                if (curDate.equals(today)) {
                    curDate = getString(R.string.today);
                }else{
                    today = dateFormat2.format(new Date(System.currentTimeMillis() - 1000*60*60*24));
                    if (curDate.equals(today)) {
                        curDate = getString(R.string.yesterday);
                    }
                }
            
                holder.header.setText(curDate);
            } else {
                holder.head.setVisibility(View.GONE);
            }
            
            // Shows only the time of day, in the locale's short style.
            holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(date)));

            // Type 1 is incoming and type 0 is outgoing.
            if (type == 1) {
                holder.type.setBackgroundResource(R.drawable.ims_incoming);
            } else if (type == 0) {
                holder.type.setBackgroundResource(R.drawable.ims_outgoing);
            }

            String name;
            if (!nameCache.containsKey(number)) {
                name = ContactEngine.getContactNamefromNumber(
                        getActivity(), number);
                nameCache.put(number, name);
            } else {
                name = nameCache.get(number);
            }
            // A group's name replaces the contact name. It is not cached and is queried on every
            // bind.
            if (groupId != null) {
                name = DataHelper.getInstance(getActivity()).getGroupName(groupId);
            }

            // With no name, the number moves into the name field and the number field reads
            // "unknown".
            if (name != null && !name.equals("")) {
                holder.name.setText(name);
                holder.number.setText(number);
            } else {
                holder.name.setText(number);
                holder.number.setText(getString(R.string.unknown));
            }

            Bitmap bitmap;
            // Cached by number, even on group rows.
            if (!imageCache.containsKey(number)) {
                bitmap = ContactEngine.loadContactPhoto(getActivity(), number);
                imageCache.put(number, bitmap);
            } else {
                bitmap = imageCache.get(number);
            }

            if (bitmap == null) {
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            } else {
                holder.contactImage.setImageBitmap(bitmap);
            }

            holder.message.setText(SmiledText.getSmiledText(context, message));

            // Group rows count the group's unread messages; other rows count them per number.
            int noti = groupId != null
                    ? DataHelper.getInstance(getActivity()).getGroupMessageNotification(groupId)
                    : DataHelper.getInstance(getActivity()).getMessageNotification(number);
            if (noti > 0) {
                holder.notification.setVisibility(View.VISIBLE);
                holder.notification.setText("" + noti);
            } else {
                holder.notification.setVisibility(View.GONE);
            }

            // The listener sits on the content area, so tapping the date header does nothing.
            // groupid is null for rows that are not groups.
            holder.content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),SendMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("_id", _id);
                    intent.putExtra("number", number);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                    DataHelper.getInstance(getActivity())
                            .updateMessageNotification(number);
                    ((IMSFragmentActivity) getActivity()).showNotification();
                }
            });
        }

        public View newView(
                Context context,
                Cursor cursor,
                ViewGroup parent) {
            View view = getLayoutInflater(savedInstanceState).inflate(
                    R.layout.ims_history_items, null);
            ViewHolder holder = new ViewHolder();
            holder.header = (TextView) view.findViewById(R.id.pcl_header);
            holder.name = (TextView) view.findViewById(R.id.pcl_name);
            holder.type = (ImageView) view.findViewById(R.id.pcl_type);
            holder.number = (TextView) view.findViewById(R.id.pcl_number);
            holder.time = (TextView) view.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            holder.message = (TextView) view.findViewById(R.id.pcl_duration);
            holder.notification = (TextView) view.findViewById(R.id.notification);
            holder.content = (LinearLayout) view.findViewById(R.id.pcl_content);
            holder.head = (LinearLayout) view.findViewById(R.id.header);
            view.setTag(holder);
            return view;
        }

    }

    public void onClick(View view) {
    }

    /**
     * Empty text becomes null. A filter equal to the current one returns without reloading; any
     * other filter is stored and restarts the loader. For example, typing "a" while mCurFilter is
     * null sets it to "a" and reloads.
     */
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            newText = null;
        }

        if (mCurFilter == null && newText == null) {
            return true;
        }

        if (mCurFilter != null && mCurFilter.equals(newText)) {
            return true;
        }

        mCurFilter = newText;
        getLoaderManager().restartLoader(0, null, IMSHistoryFragment.this);
        return true;
    }

    /**
     * Only onTextChanged acts, and it passes the box's full text rather than the changed span.
     */
    private class SearchTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            onQueryTextChange(search.getText().toString());
        }

    }

    /**
     * Hides the soft keyboard for the search box's window. It needs a non-null activity and
     * search.
     */
    private void hideKeypad() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

}
