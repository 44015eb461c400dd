/*
 * Shows the device's contacts that have a display name and a phone number in a list, with a search
 * box that filters it and a side strip of letters for jumping through it. onCreate starts loader
 * 0, and onCreateLoader queries the Contacts provider, filtered by the search text when there is
 * any. onLoadFinished swaps that cursor into ContactsAdapter and builds the side index from the
 * same cursor. Each text change goes through onQueryTextChange, which restarts the loader. Touches
 * on the strip store coordinates in static fields that displayListItem turns into a list
 * selection. onCreateView must run before onActivityCreated, because the adapter and
 * initViewElements need the static context and the inflated layout.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.ScrollManager;
import com.senatel.bbcall.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactViewFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Last touch position on a contact row, set by each row's touch listener and shifted by
     * SlideGestureListener; being static, it is shared by every instance.
     */
    private static float slideX;
    private static float slideY;
    /**
     * While true, the next pre-draw pass rebuilds the side strip and clears the flag.
     * onActivityCreated, onResume and onLoadFinished set it again.
     */
    public static boolean drawSideIndex = true;
    /**
     * Last finger position on the side strip, in the strip's own coordinates; displayListItem
     * reads only the Y value.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    /**
     * Last state given to setListShown, so a repeated call with the same value returns early; it
     * is static, so all instances share it.
     */
    private static boolean mListShown;
    /**
     * Request code for the details screen in contact-pick mode; onActivityResult acts only on
     * results carrying this code.
     */
    public static final int PHONEBOOK_REQUEST = 1001;

    /**
     * Application context set in onCreateView; the adapter constructor and the ContactEngine
     * queries use it, so it must be set before either runs.
     */
    private static Context context = null;
    private ViewGroup layout = null;
    private ImageView addContact = null;
    private ListView phonebook = null;
    private TextView scrollChar = null;
    private CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    private ViewTreeObserver vto = null;
    private EditText search = null;
    ContactsAdapter mAdapter;
    private ScrollManager mScrollManager;
    private Bundle savedInstanceState;
    /**
     * While true, tapping a row adds that contact to favourites and switches page instead of
     * opening details; onPause and a completed add clear it.
     */
    public static boolean fromFavorite = false;
    View progressContainer = null;
    private Handler handler = null;
    private GestureDetector sideIndexGestureDetector;
    /**
     * Index entries for the loaded cursor: element 0 is the label shown while scrolling, element 1
     * the list position. It stays null until the first load finishes.
     */
    private ArrayList<Object[]> indexList = null;
    public static String prevFragment = "";

    /**
     * Caches a row's child views; newView stores it as the row's tag and bindView reads it back,
     * so the lookups run once per inflated row.
     */
    static class ViewHolder {
        TextView name;
        ImageView callFree;
        ImageView contactImage;
        TextView header;
        LinearLayout content;
        LinearLayout head;
        boolean viewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ContactViewFragment.context = inflater.getContext()
                .getApplicationContext();

        // Inflated with no parent and kept in layout, which initViewElements searches for its
        // views.
        layout = (ViewGroup) inflater.inflate(R.layout.phonebook_contacts,
                null);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // The adapter starts without a cursor; onLoadFinished swaps one in. It must exist before
        // initViewElements, which hands it to ScrollManager.
        mAdapter = new ContactsAdapter(null);
        setListAdapter(mAdapter);
        drawSideIndex = true;

        initViewElements();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Loader id 0 with this fragment as callbacks; onQueryTextChange restarts the same id.
        // This runs before the views exist, so onCreateLoader may find search still null.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        drawSideIndex = true;
        // Focusing the main window takes focus off the search box, and hideKeypad then closes the
        // keyboard.
        mainWindow.requestFocus();
        scrollChar.setVisibility(View.INVISIBLE);
        hideKeypad();
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollChar.setVisibility(View.INVISIBLE);
        fromFavorite = false;
        hideKeypad();
    }

    /**
     * Looks up the views in layout and wires their listeners. It needs layout from onCreateView
     * and mAdapter from onActivityCreated.
     */
    public void initViewElements() {
        handler = new Handler();
        mainWindow = (RelativeLayout) layout.findViewById(R.id.main_window);

        search = (EditText) layout.findViewById(R.id.searchText);
        search.addTextChangedListener(new SearchTextWatcher());

        addContact = (ImageView) layout.findViewById(R.id.add_contact);
        addContact.requestFocus();

        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_INSERT on the Contacts URI opens the system editor for a new contact; no
                // result is awaited here.
                Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                startActivity(intent);
            }
        });

        scrollChar = (TextView) layout.findViewById(R.id.scroll_text);
        scrollChar.setVisibility(View.INVISIBLE);

        vto = mainWindow.getViewTreeObserver();
        // Runs before every frame, but the flag limits the rebuild to once per request. It queries
        // names through ContactEngine, all of them or those matching the search text, loads the
        // strip, and returns true so the frame still draws. The index built here goes to the strip
        // only, not to indexList.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (drawSideIndex) {
                    drawSideIndex = false;
                    Cursor sortedCursor;
                    if (search.getText().toString().equals(""))
                        sortedCursor = ContactEngine.getContactNamesCursor(context);
                    else
                        sortedCursor = ContactEngine.SearchContactNamesCursor(context,
                                search.getText().toString());

                    sideIndex.loadSideIndex(sideIndex.createIndex(sortedCursor, ContactsContract.Contacts.DISPLAY_NAME));
                    // This cursor belongs to this method and is needed only for createIndex, so it
                    // is closed right away.
                    if (sortedCursor != null) sortedCursor.close();
                    scrollChar.setVisibility(View.INVISIBLE);
                    sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                }
                return true;
            }
        });

        phonebook = (ListView) layout.findViewById(android.R.id.list);
        // Any touch on the list hides the keyboard; returning false leaves scrolling and clicks to
        // the list.
        phonebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeypad();
                return false;
            }
        });

        // ScrollManager receives the list's scroll events and holds the adapter.
        mScrollManager = new ScrollManager(mAdapter);
        phonebook.setOnScrollListener(mScrollManager);

        sideIndex = (CustomLinearLayout) layout.findViewById(R.id.side_index);
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Coordinates go into the shared fields, which displayListItem reads; the gesture
                // listener's onScroll sets them to the same finger position.
                sideIndexX = event.getX();
                sideIndexY = event.getY();

                // Down and move show the pressed background. Every event, including up, jumps the
                // list through displayListItem, and up then hides the letter and restores the
                // normal background.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    sideIndex
                            .setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
                }

                displayListItem();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollChar.setVisibility(View.INVISIBLE);
                    sideIndex
                            .setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                }
                // The detector decides whether the event is consumed;
                // SideIndexGestureListener.onDown returns true, so the down is claimed and later
                // moves keep coming here.
                return sideIndexGestureDetector.onTouchEvent(event);
            }
        });

        // Assigned after the touch listener is attached, but that listener only runs on a later
        // touch, when this field is already set.
        sideIndexGestureDetector = new GestureDetector(context,
                new SideIndexGestureListener());

        GestureDetector mySliding = new GestureDetector(context,
                new SlideGestureListener());
    }


    /**
     * CursorAdapter over the loader's cursor: newView inflates a row and its holder, and bindView
     * fills it for the cursor's current position.
     */
    private class ContactsAdapter extends CursorAdapter {

        private HashMap<Long, Bitmap> imageCache = new HashMap<Long, Bitmap>();

        public ContactsAdapter(Cursor c) {
            // Passing false turns off auto-requery, so new data arrives only through swapCursor.
            super(context, c, false);
        }

        /**
         * Returning false makes the ListView ask isEnabled for each position instead of treating
         * all rows as enabled.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * True when the row at the cursor's position starts a new letter group. It moves to the
         * previous row and back, so the caller's position is unchanged. On the first row
         * moveToPosition(-1) fails and prevName stays empty, giving true. "Bob" after "anna" gives
         * true (B vs A), "Ben" after "Bob" gives false, and "#1" after "Bob" gives false because
         * '#' is not a letter.
         */
        public boolean isHeader(Cursor cursor) {
            int currentPosition = cursor.getPosition();
            String currentName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String prevName = "";
            if (cursor.moveToPosition(currentPosition - 1)) {
                prevName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.moveToPosition(currentPosition);

            if (prevName.equalsIgnoreCase(""))
                return true;

            if (Character.isLetter(currentName.toUpperCase(Locale.ENGLISH).charAt(0))
                    && !currentName.toUpperCase(Locale.ENGLISH).substring(0, 1)
                    .equalsIgnoreCase(prevName.toUpperCase(Locale.ENGLISH).substring(0, 1))) {
                return true;
            }
            return false;
        }

        /**
         * Hides the header block, shows the name, and gives the row a click handler that captures
         * this row's name and contact id.
         */
        private void loadRowData(final ViewHolder row, Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            row.head.setVisibility(View.GONE);
            row.name.setText(name);

            final long _id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            row.content.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("devtag-test", "ContactViewFragment name " + name);
                    Log.i("devtag-test", "ContactViewFragment _id " + _id);
                    // Pick mode opens details for a result, favourite mode adds the contact, and
                    // otherwise details open without one.
                    if (PhoneBookFragmentActivity.forContactPick) {
                        Intent intent = new Intent(context, ShowDetailsActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("_id", _id);
                        // The returned result is handled in onActivityResult, which forwards it as
                        // this activity's result.
                        startActivityForResult(intent, PHONEBOOK_REQUEST);
                    } else {
                        if (fromFavorite) {
                            // The id goes in as a string, the page switches, and the flag is
                            // cleared, so the next tap opens details again.
                            ShowFavoriteFragment.addToFav(_id + "");
                            switchToFavorite();
                            fromFavorite = false;
                        } else {
                            Intent intent = new Intent(context, ShowDetailsActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("_id", _id);
                            startActivity(intent);
                        }
                    }

                }
            });
        }

        /**
         * Reuses the holder stored in newView; a null cursor leaves the row untouched.
         */
        public void bindView(View row, Context context, Cursor cursor) {
            if (cursor == null)
                return;

            ViewHolder mViewHolder = (ViewHolder) row.getTag();
            loadRowData(mViewHolder, cursor);

            // Records where the row was touched; returning false still lets the click listener
            // fire.
            row.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    slideX = event.getX();
                    slideY = event.getY();

                    return false;
                }

            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row;
            // Rows are inflated through the fragment's layout inflater with no parent; the
            // ListView attaches them.
            row = getLayoutInflater(ContactViewFragment.this.savedInstanceState)
                    .inflate(R.layout.phonebook_contact_row, null);

            final ViewHolder mViewHolder = new ViewHolder();

            mViewHolder.name = (TextView) row.findViewById(R.id.tvName);
            mViewHolder.callFree = (ImageView) row.findViewById(R.id.callfree);
            mViewHolder.contactImage = (ImageView) row
                    .findViewById(R.id.contact_image);
            mViewHolder.header = (TextView) row.findViewById(R.id.header);
            mViewHolder.content = (LinearLayout) row.findViewById(R.id.content);
            mViewHolder.head = (LinearLayout) row.findViewById(R.id.head);

            // bindView reads this tag, so every row must come from newView.
            row.setTag(mViewHolder);

            return row;
        }
    }

    // These are the Contacts rows that we will retrieve.
    private String[] CONTACTS_SUMMARY_PROJECTION;

    /**
     * Current filter text, null when the box is empty; onCreateLoader overwrites it from the
     * search box, so it can also be an empty string.
     */
    String mCurFilter;

    /**
     * Only onTextChanged acts, and it reads the whole field rather than the given sequence.
     */
    private class SearchTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onQueryTextChange(search.getText().toString());
        }

    }

    /**
     * Empty text becomes null, and an unchanged filter skips the restart. "" with mCurFilter null
     * returns at once, while "an" after "a" restarts. If onCreateLoader had stored "", a cleared
     * box gives null, which does not equal "", so it restarts.
     */
    public boolean onQueryTextChange(String s) {
        // Called when the search text has changed. Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(s) ? s : null;
        // Don't do anything if the filter hasn't actually changed.
        if (mCurFilter == null && newFilter == null) {
            return true;
        }
        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        getLoaderManager().restartLoader(0, null, this);

        return true;
    }

    /**
     * Uses the filter URI with the encoded text when a filter is set and the plain Contacts URI
     * otherwise. It keeps only rows with a non-null, non-empty name and a phone number, sorted by
     * localized name, the order the side index and isHeader rely on.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CONTACTS_SUMMARY_PROJECTION = new String[]{
                Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.PHOTO_ID};

        // search is null when this runs from onCreate before initViewElements; mCurFilter then
        // keeps its previous value.
        if (search != null)
            mCurFilter = search.getText().toString();

        Uri baseUri;
        if (mCurFilter != null && !mCurFilter.equals("")) {
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(mCurFilter));
        } else {
            baseUri = Contacts.CONTENT_URI;
        }

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), baseUri,
                CONTACTS_SUMMARY_PROJECTION,
                "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
                        Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))",
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        return cursorLoader;
    }

    @SuppressWarnings("deprecation")
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the old cursor without closing it; the loader owns and closes its
        // cursors.
        mAdapter.swapCursor(data);

        // Also asks the next pre-draw pass to rebuild the strip through ContactEngine.
        drawSideIndex = true;
        // Built from the same cursor as the list, so the stored positions match list rows.
        indexList = sideIndex.createIndex(data, ContactsContract.Contacts.DISPLAY_NAME);
        sideIndex.loadSideIndex(indexList);
        scrollChar.setVisibility(View.GONE);

    }

    /**
     * Splits the strip height evenly among the entries and picks the one under sideIndexY. With
     * height 520 and 26 entries each gets 20 px, so y=105 gives 5, the sixth entry. Values past
     * either end are clamped to the first or last entry.
     */
    public void displayListItem() {
        // The index is built only once the loader has delivered its cursor.
        if (indexList == null || indexList.size() <= 0)
            return;

        double detection = (double) sideIndex.getHeight() / indexList.size();
        int itemPosition = (int) (sideIndexY / detection);
        if (itemPosition >= indexList.size()) {
            itemPosition = indexList.size() - 1;
            Log.d("itemPosition converted", "" + itemPosition);
        }
        if (itemPosition < 0) {
            itemPosition = 0;
            Log.d("itemPosition converted", "0");
        }
        Log.d("Index Item Position", "" + itemPosition);

        Object[] objectRow = indexList.get(itemPosition);
        final String ch = (String) (objectRow[0]);

        scrollChar.setVisibility(View.VISIBLE);

        // The label update is posted, so it runs after the current touch event is handled.
        handler.post(new Runnable() {

            @Override
            public void run() {
                scrollChar.setText(ch);
            }
        });
        // The position is parsed from the entry's string form; a negative value selects the top
        // row.
        int pos = Integer.parseInt(objectRow[1].toString());
        getListView().setSelection(pos >= 0 ? pos : 0);
    }


    /**
     * onDown returns true so the detector keeps the gesture and reports later scrolls, which move
     * the list through displayListItem.
     */
    class SideIndexGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            sideIndexX = e2.getX();
            sideIndexY = e2.getY();

            // A negative coordinate means the finger has passed the strip's top or left edge; no
            // jump is made then.
            if (sideIndexX >= 0 && sideIndexY >= 0)
                displayListItem();

            // An up in either event of the scroll hides the floating letter.
            if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP)
                scrollChar.setVisibility(View.INVISIBLE);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * onScroll moves slideX and slideY with the finger. The distance is previous minus current
     * position, so slideX 100 with the finger moving 15 px right (distanceX -15) becomes 115.
     */
    class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {

        public SlideGestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            slideX = slideX - distanceX;
            slideY = slideY - distanceY;

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Handles only a successful pick from the details screen: its "result" extra is copied into a
     * new intent set as the host activity's result, pick mode is cleared, and the activity
     * finishes. Any other code or result does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == PHONEBOOK_REQUEST && responseCode == Activity.RESULT_OK) {
            Log.i("devtag-contact-pick", "[ContactViewFragment] onActivityResult RESULT_OK");

            String resultStr = intent.getStringExtra("result");
            Log.d("SelectedNumber", "onActivityResult: " + resultStr);

            Intent dataIntent = new Intent();
            dataIntent.putExtra("result", resultStr);
            getActivity().setResult(Activity.RESULT_OK, dataIntent);
            PhoneBookFragmentActivity.forContactPick = false;
            getActivity().finish();
        }
    }


    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown   Whether the list is being displayed. You can make this
     *                true to hide the indicator and show the list, or false to show the progress indicator instead.
     * @param animate If true, an animation will be used to transition to the new state.
     */
    @SuppressWarnings("deprecation")
    public void setListShown(boolean shown, boolean animate) {
        // An unchanged state returns without touching either view or starting an animation.
        if (ContactViewFragment.mListShown == shown) {
            return;
        }
        ContactViewFragment.mListShown = shown;
        if (shown) {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                phonebook.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }

            progressContainer.setVisibility(View.GONE);
            phonebook.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                phonebook.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }

            progressContainer.setVisibility(View.VISIBLE);
            phonebook.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     *
     * @param shown Whether the list is being displayed. You can make this
     *              true to hide the indicator and show the list, or false to show the progress indicator instead.
     * @see #setListShown(boolean, boolean)
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Selects page 1 of the host; the cast requires the host to be a PhoneBookFragmentActivity, or
     * it throws ClassCastException.
     */
    private void switchToFavorite() {
        ((PhoneBookFragmentActivity) getActivity()).selectPage(1);
    }

    /**
     * Skipped when detached, since getActivity is then null; the keyboard is closed through the
     * search box's window token.
     */
    private void hideKeypad() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        // Whenever the fragment is marked not visible, the keyboard is closed.
        if (!isFragmentVisible_) {
            hideKeypad();
        }
    }
}
