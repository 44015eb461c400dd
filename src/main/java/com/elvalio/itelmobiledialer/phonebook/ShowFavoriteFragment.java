/*
 * Lists starred contacts. A cursor loader fetches them in the background through
 * ContactEngine.getAllFavourite, and a CursorAdapter binds each row, using a photo cache keyed by
 * lookup key and a ScrollManager that shows placeholders during a fling. The host turns delete
 * mode on and off with setShowFavoriteDeleteOption; in delete mode each row shows an icon that
 * unstars the contact through a ContactsContract batch update. Tapping a row opens
 * ShowDetailsActivity. When PhoneBookFragmentActivity.forContactPick is set, the row is opened for
 * a result, and the returned number becomes the host's result before the host finishes.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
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
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.senatel.bbcall.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowFavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final int SHOW_FAVOURITE_FRAG_ID = 2;
    private ViewGroup layout = null;
    private FavouriteAdapter mAdapter = null;
    private ScrollManager mScrollManager = null;
    private ListView favourite = null;
    /**
     * Static application context assigned in onCreateView. The static addToFav uses it, so
     * addToFav needs some instance's view to have been created first, or it dereferences null.
     */
    private static Context context;
    /**
     * Kept from onCreate so onLoadFinished can restore the checked row and newView can get an
     * inflater.
     */
    private Bundle savedInstanceState = null;

    private OnContactClickedListener mListener;
    private static final String SELECTED_ITEM_POS = "selectedItem";
    public static final int PHONEBOOK_REQUEST = 1001;
    /**
     * Read in bindView for every row, and reset to false on every onResume.
     */
    private boolean showFavoriteDeleteOption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = inflater.getContext().getApplicationContext();

        layout = (ViewGroup) inflater.inflate(R.layout.phonebook_show_favorite_test, container, false);
        favourite = (ListView) layout.findViewById(R.id.favorite);
        // The adapter starts with no cursor; onLoadFinished swaps the loaded one in.
        mAdapter = new FavouriteAdapter(null);
        // ScrollManager wraps the adapter, and bindView reads its scroll state to decide whether
        // to show photos.
        mScrollManager = new ScrollManager(mAdapter);
        favourite.setOnScrollListener(mScrollManager);

        favourite.setAdapter(mAdapter);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        Log.d("ShowFavoriteFragment", "In method onCreate");
        // initLoader reuses an existing loader with id 0 if there is one. Its results reach
        // onLoadFinished only after the fragment has started, by which time onCreateView has set
        // up mAdapter and favourite.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Single-choice mode is enabled only when the host activity holds a fragment in
        // R.id.showdetails_fragment; without it, no row is ever checked.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            favourite.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        try {
            // A null parent casts to null without error. A parent that does not implement the
            // interface causes a rethrow that names the parent.
            mListener = (OnContactClickedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnContactClickedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ShowFavoriteFragment", "In method onResume");
        // Every resume leaves delete mode and redraws the rows without delete icons.
        showFavoriteDeleteOption = false;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ShowFavoriteFragment", "In method onPause");

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new SQLiteCursorLoader(this.getActivity()) {

            @Override
            public Cursor loadInBackground() {

                Cursor c = null;
                // Runs on the loader's background thread. An SQLException is printed and
                // swallowed, leaving c null, which shows as an empty list.
                try {
                    c = ContactEngine.getAllFavourite(getContext());

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Ensure the cursor window is filled
                if (c != null) {
                    c.getCount();
                }

                return c;
            }


        };

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

        // swapCursor hands back the old cursor without closing it; the loader is responsible for
        // closing the cursors it delivered.
        mAdapter.swapCursor(data);

        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            // isBeforeFirst holds for a freshly loaded cursor. The saved position is restored only
            // when nothing is checked yet and state was saved. For example, a saved position of 3
            // checks row 3 again; if the key is absent, getInt returns 0 and row 0 is checked.
            if (data != null && data.isBeforeFirst()) {
                if (favourite.getCheckedItemPosition() == ListView.INVALID_POSITION && savedInstanceState != null) {
                    favourite.setItemChecked(savedInstanceState.getInt(SELECTED_ITEM_POS), true);
                }
                Log.d("DevLog","Favourite fragment "+favourite.getCheckedItemPosition());

            }
        }
    }

    // Bindings.
    static class ViewHolder {
        TextView name;
        ImageView callFree;
        ImageView contactImage;
        ImageView deleteFromFav;
    }

    /**
     * Built with autoRequery set to true. imageCache maps lookup keys to photos, null included,
     * and is never cleared while the adapter lives.
     */
    private class FavouriteAdapter extends CursorAdapter {

        private HashMap<String, Bitmap> imageCache = null;

        public FavouriteAdapter(Cursor c) {
            super(getActivity(), c, true);
            imageCache = new HashMap<String, Bitmap>();
        }

        @Override
        public void bindView(View v, Context context, final Cursor cursor) {

            // The ViewHolder was attached in newView, so views are not looked up again on
            // rebinding.
            ViewHolder holder = (ViewHolder) v.getTag();

            final String name = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            final String lookupKey = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            final long _id = cursor.getLong(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));

            holder.name.setText(name);

            if (showFavoriteDeleteOption) {
                holder.deleteFromFav.setVisibility(View.VISIBLE);
            } else {
                holder.deleteFromFav.setVisibility(View.GONE);
            }
            // A new listener is set on every bind because recycled row views are rebound to other
            // contacts; the captured _id always belongs to the current row.
            holder.deleteFromFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromFav(String.valueOf(_id));
                    // This only redraws from the current cursor and does not rerun the query.
                    FavouriteAdapter.this.notifyDataSetChanged();
                }
            });

            Bitmap photo;
            // containsKey is used rather than a null check, so a contact without a photo, cached
            // as null, is not looked up again.
            if (!imageCache.containsKey(lookupKey)) {
                photo = ContactEngine.loadContactPhotoUsingLookupKey(
                        ShowFavoriteFragment.this.getActivity(), lookupKey);
                imageCache.put(lookupKey, photo);
            } else {
                photo = imageCache.get(lookupKey);
            }

            // Load Photo
            if (mScrollManager.getScrollState() != ListView.OnScrollListener.SCROLL_STATE_FLING) {
                if (photo == null) {
                    holder.contactImage
                            .setImageResource(R.drawable.pic_phonebook_no_image);
                }
                else {
                    holder.contactImage.setImageBitmap(photo);
                }
            } else {
                holder.contactImage
                        .setImageResource(R.drawable.pic_phonebook_no_image);
            }

            cursor.getPosition();
            // Setting click listener for each favourite item
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("dev-test", "ShowFavoriteFragment name " + name);
                    Log.i("dev-test", "ShowFavoriteFragment _id " + _id);
                    // In pick mode the details screen is started from this fragment for a result,
                    // so its result comes back to this fragment's onActivityResult with
                    // PHONEBOOK_REQUEST.
                    if (PhoneBookFragmentActivity.forContactPick) {
                        Intent showDetails = new Intent(ShowFavoriteFragment.this.getActivity(), ShowDetailsActivity.class);
                        showDetails.putExtra("name", name);
                        showDetails.putExtra("_id", _id);
                        startActivityForResult(showDetails, PHONEBOOK_REQUEST);
                    } else {
                        Intent showDetails = new Intent(ShowFavoriteFragment.this.getActivity(), ShowDetailsActivity.class);
                        showDetails.putExtra("name", name);
                        showDetails.putExtra("_id", _id);
                        startActivity(showDetails);
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Inflated with a null parent, so any layout params on the row's root element are not
            // applied.
            View v = getLayoutInflater(savedInstanceState).inflate(
                    R.layout.phonebook_favorite_contact_row, null);
            v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.tvName);
            holder.callFree = (ImageView) v.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            holder.deleteFromFav = (ImageView) v.findViewById(R.id.delete_from_fav);

            // Every favourite row hides its header view.
            v.findViewById(R.id.header).setVisibility(View.GONE);

            v.setTag(holder);
            return v;
        }


    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the pick request is handled, and data is expected to be non-null
        // here. The "result" extra is passed on unchanged as the host's result, the static pick
        // flag is cleared so later launches browse normally, and the host is finished.
        if (requestCode == PHONEBOOK_REQUEST && resultCode == Activity.RESULT_OK) {
            String selectedNumber = data.getStringExtra("result");
            Log.d("SelectedNumber", "onActivityResult: " + selectedNumber);
            Intent intent = new Intent();
            intent.putExtra("result", selectedNumber);
            getActivity().setResult(Activity.RESULT_OK, intent);
            PhoneBookFragmentActivity.forContactPick = false;
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked position is saved only under the same condition that onLoadFinished checks
        // before restoring it.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
            outState.putInt(SELECTED_ITEM_POS, favourite.getCheckedItemPosition());
        }
    }

    public boolean isContactSelected() {
        // Always false unless single-choice mode was enabled in onStart and a row is checked.
        return favourite.getCheckedItemPosition() != ListView.INVALID_POSITION;

    }

    public void deSelectContact() {
        favourite.setItemChecked(favourite.getCheckedItemPosition(), false);

    }

    /**
     * Stars the contact whose Contacts._ID equals contactId. Failures are only printed, so the
     * caller gets no error signal.
     */
    public static void addToFav(String contactId) {
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        // A single update that sets STARRED to "1" on the row whose Contacts._ID equals contactId,
        // bound as a selection argument.
        ops.add(ContentProviderOperation
                .newUpdate(ContactsContract.Contacts.CONTENT_URI)
                .withSelection(
                        ContactsContract.Contacts._ID + "=?",
                        new String[]{contactId})
                .withValue(ContactsContract.Contacts.STARRED, "1")
                .build());
        Log.d("Favourite", "Adding");
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    ops);
            Log.d("Status", "Successfull");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFromFav(String contactId) {
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        // The update is queued only if the contact is currently a favourite; otherwise an empty
        // batch is applied, which changes nothing.
        if (ContactEngine.isFavourite(getActivity(), contactId)) {
            ops.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Contacts.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Contacts._ID + "=?",
                            new String[]{contactId})
                    .withValue(ContactsContract.Contacts.STARRED, "0")
                    .build());
            Log.d("Favourite", "Removing");
        }
        try {
            getActivity().getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            Log.d("Status", "Successfull");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any call redraws the rows, so delete icons appear or disappear immediately.
     */
    public void setShowFavoriteDeleteOption(boolean show) {
        if (show) {
            showFavoriteDeleteOption = true;
        } else {
            showFavoriteDeleteOption = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tells callers whether onCreateView has run yet; isContactSelected and deSelectContact
     * dereference the list and need it to have run.
     */
    public boolean isLisViewNull(){
        if (favourite == null){
            return true;
        } else {
            return false;
        }
    }
}
