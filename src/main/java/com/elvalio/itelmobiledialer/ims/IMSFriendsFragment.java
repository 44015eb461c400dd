/*
 * Shows the subscriber list from DataHelper in a ListView that a loader keeps filled. onCreate
 * starts loader 0; onActivityCreated gets dbhelper and attaches an adapter that starts with no
 * cursor. The loader's background query returns the subscriber cursor, and onLoadFinished swaps it
 * into the adapter. Each row shows a name or number, a presence icon, a status note, a photo and
 * an unread count. Tapping a row opens SendMessageActivity for that number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class IMSFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds a row's child views. newView fills it and stores it as the row's tag, so bindView
     * never repeats the findViewById lookups.
     */
    static class ViewHolder {
        ImageView contactImage;
        TextView name;
        ImageView state;
        TextView status;
        TextView notification;
    }

    private ViewGroup layout = null;
    /**
     * Kept so newView can pass it to getLayoutInflater.
     */
    private Bundle savedInstanceState = null;
    private ListView friendList = null;
    private IMSFriendsAdapter mAdapter;
    private DataHelper dbhelper;
    private ScrollManager mScrollManager;

    public static Fragment newInstance(Context context) {
        IMSFriendsFragment fragment = new IMSFriendsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
        friendList = (ListView) layout.findViewById(R.id.friend_list);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dbhelper = DataHelper.getInstance(getActivity());
        // The adapter starts with a null cursor, so the list is empty until onLoadFinished swaps
        // in the loaded one.
        mAdapter = new IMSFriendsAdapter(null);
        mScrollManager = new ScrollManager(mAdapter);
        friendList.setOnScrollListener(mScrollManager);
        friendList.setAdapter(mAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Loader id 0 with this fragment as callbacks. loadInBackground reads dbhelper, which is
        // only set in onActivityCreated.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new SQLiteCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    // A SQLException is only logged; cursor stays null, so the loader delivers
                    // null and the list stays empty.
                    cursor = dbhelper.getSubsciber();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    @SuppressWarnings("unused")
                    int count = cursor.getCount();
                    // Ties the cursor to SUBSCRIBER_URI, so the loader can react to changes posted
                    // on that URI.
                    registerContentObserver(cursor, DataHelper.SUBSCRIBER_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; closing cursors is left to the loader.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        mAdapter.swapCursor(null);
    }

    private class IMSFriendsAdapter extends CursorAdapter {

        public IMSFriendsAdapter(Cursor cursor) {
            // autoRequery false: the adapter registers no observer of its own, and refreshes come
            // only through the loader.
            super(getActivity(), cursor, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // The cursor must carry _id, number, name, presencestate and presencenote.
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            final String number = cursor.getString(cursor
                    .getColumnIndex("number"));
            String name = cursor.getString(cursor
                    .getColumnIndex("name"));
            int state = cursor.getInt(cursor
                    .getColumnIndex("presencestate"));
            String status = cursor.getString(cursor
                    .getColumnIndex("presencenote"));

            // A null or empty name falls back to the number.
            if (name == null || name.equals("")) {
                holder.name.setText(number);
            } else {
                holder.name.setText(name);
            }
            holder.status.setText(SmiledText.getSmiledText(context,
                    status));

            // Presence codes: 1 online, 3 away, 2 busy; anything else, 0 included, shows offline.
            if (state == 1) {
                holder.state.setBackgroundResource(android.R.drawable.presence_online);
            } else if (state == 3) {
                holder.state.setBackgroundResource(android.R.drawable.presence_away);
            } else if (state == 2) {
                holder.state.setBackgroundResource(android.R.drawable.presence_busy);
            } else {
                holder.state.setBackgroundResource(android.R.drawable.presence_offline);
            }

            // The photo is looked up by the row's _id on every bind, with no cache.
            Bitmap bitmap = ContactEngine.loadContactPhoto(getActivity(), id);
            if (bitmap == null) {
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            } else {
                holder.contactImage.setImageBitmap(bitmap);
            }

            // The unread count is queried on each bind. For example, 3 shows a badge reading "3",
            // while 0 or a negative count hides the badge with GONE.
            int noti = DataHelper.getInstance(getActivity())
                    .getMessageNotification(number);
            String noti_text = noti + "";
            if (noti > 0) {
                holder.notification.setVisibility(View.VISIBLE);
                holder.notification.setText(noti_text);

            } else {
                holder.notification.setVisibility(View.GONE);
            }

            // Rows are recycled, so a new listener is set on each bind; that way the captured
            // number always matches the row now shown.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),SendMessageActivity.class);
                    // REORDER_TO_FRONT brings a running SendMessageActivity forward instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("number", number);
                    startActivity(intent);
                    // The cast needs the host activity to be an IMSFragmentActivity; any other
                    // host throws ClassCastException.
                    DataHelper.getInstance(getActivity())
                            .updateMessageNotification(number);
                    ((IMSFragmentActivity) getActivity()).showNotification();
                }
            });

        }

        @Override
        public View newView(
                Context context,
                Cursor cursor,
                ViewGroup parent) {
            View view = getLayoutInflater(savedInstanceState).inflate(
                    R.layout.ims_contact_row, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.state = (ImageView) view.findViewById(R.id.state);
            holder.status = (TextView) view.findViewById(R.id.status);
            holder.notification = (TextView) view.findViewById(R.id.notification);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            view.setTag(holder);
            return view;
        }

    }

}
