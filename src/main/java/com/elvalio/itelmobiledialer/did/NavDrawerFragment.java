/*
 * Builds a navigation drawer with two lists. The first lists the user's DIDs from the local
 * database, loaded through a CursorLoader; tapping a row's radio image saves that number as the
 * caller ID in the "MobileDialer" preferences. The second is a fixed menu whose rows start
 * activities or call back into the host, chosen by an action code. onCreateView reads preferences,
 * wires the views, finds an ancestor DrawerLayout and starts loader 0. callFirstTimeAPI fetches
 * DIDs from the server once, and onUsersDidListResponse stores them and restarts the loader.
 * selectedCallerID and selectedCallerIdPosition are shared by the drawer-open handler, the
 * adapter's bindView and its radio click handler.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.AccountSettingsActivity;
import com.elvalio.itelmobiledialer.dialer.FanytelWebActivity;
import com.elvalio.itelmobiledialer.dialer.RateListActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.UserActivity;
import com.elvalio.itelmobiledialer.packages.PackageActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.topup.MobileTopUpMainActivity;
import com.elvalio.itelmobiledialer.util.Util;
import com.senatel.bbcall.R;

import java.util.ArrayList;

public class NavDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, SwitchButton.OnCheckedChangeListener, OnDidResponseListener, OnDoNotDisturbListener {

    public static final String WHATSAPP_SUPPORT_NUMBER = "15555550100";
    /**
     * Built once at class load by appending the support number to the send URL;
     * openWhatsAppSupport opens it for menu action 8.
     */
    public static final String WHATSAPP_SUPPORT_LINK = "https://api.whatsapp.com/send?phone=" + WHATSAPP_SUPPORT_NUMBER;
    /**
     * Preference key for the id of the chosen DID; it holds "-1" when the "No Caller ID" row is
     * chosen.
     */
    private static final String SELECTED_DID_ID = "did_id";
    /**
     * Preference key for the do-not-disturb state. init reads it once, and onEnable or onDisable
     * write it only when their flag is true.
     */
    private static final String DO_NOT_DISTURB_ENABLED = "do_not_disturb";
    private String TAG = "NavDrawerFragment";
    SharedPreferences preferences;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout navDrawerRoot;
    private String selectedCallerID;
    /**
     * List position of the checked radio, counting the synthetic "No Caller ID" row as position 0,
     * so 0 means no caller ID.
     */
    private int selectedCallerIdPosition = 0;
    /**
     * Set on the loader's worker thread in loadInBackground and handed to onLoadFinished as its
     * data.
     */
    private Cursor cursor = null;
    private DidListAdapter didListAdapter;
    private GridAdapter mGridAdapter;
    private StunInfo stunInfo;
    private SwitchButton doNotDistSwitch;
    private boolean doNotDistSwitchLoaded;
    /**
     * DID ids from column 0 of the latest load; the switch listener sends one request per entry.
     */
    private ArrayList<String> didIdsArrayList;
    private OnGlobalLayoutClickListener onGlobalLayoutClickListener;
    private RelativeLayout globalNumberLayout;
    private ListView listView;
    private ListView listViewMore;
    /**
     * The listener actually attached to the switch in initListeners; the fragment's own
     * onCheckedChanged stays empty.
     */
    private SwitchButton.OnCheckedChangeListener onCheckedChangeListener = new SwitchButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
            Log.d(TAG, "onCheckedChanged: " + isChecked);
            // With no loaded ids the toggle sends nothing and the stored state is not changed.
            if (didIdsArrayList != null && didIdsArrayList.size() > 0) {
                for (int i = 0; i < didIdsArrayList.size(); i++) {
                    if (isChecked) {
                        // The second argument is 0 when checking and 1 when unchecking. The last
                        // argument is true only for the final id; for three ids it is false,
                        // false, true.
                        new DoNotDisturbAsynctask(7, 0, getActivity(), NavDrawerFragment.this, didIdsArrayList.get(i), i == didIdsArrayList.size() - 1).execute();
                    } else {
                        new DoNotDisturbAsynctask(7, 1, getActivity(), NavDrawerFragment.this, didIdsArrayList.get(i), i == didIdsArrayList.size() - 1).execute();
                    }
                }
            }
        }
    };

    /**
     * Does nothing until onCreateView has found a DrawerLayout ancestor.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_nav_drawer, container, false);
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // "Unknown" is the sentinel for no caller ID; changeCurrentCallerId writes the same value,
        // and bindView compares DID numbers against this field.
        selectedCallerID = preferences.getString("phone", "Unknown");
        // performAction case 3 reads the TOPUP flag from this object; loadMenuItems fetches it
        // again.
        stunInfo = SIPProvider.getStunInfo();
        // preferences must be set before init, which reads them, and init must run before
        // initListeners, which attaches to the views init looks up.
        init(view);
        initListeners();


        // MenuItem resolves its title with getString, so the fragment must be attached to an
        // activity when this runs.
        ArrayList<MenuItem> mItemList = loadMenuItems();
        mGridAdapter = new GridAdapter(getActivity(), mItemList);
        listViewMore.setAdapter(mGridAdapter);

        // Walks up from the container to the first DrawerLayout ancestor. setDrawerListener
        // replaces any listener already set on it; if no ancestor is found, mDrawerLayout stays
        // null.
        if (container != null) {
            ViewParent parent = container.getParent();
            while (parent != null) {
                if (parent instanceof DrawerLayout) {
                    mDrawerLayout = (DrawerLayout) parent;
                    mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        @Override
                        public void onDrawerOpened(View drawerView) {
                            onShown();
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            onHidden();
                        }

                    });
                    break;
                } else {
                    parent = parent.getParent();
                }
            }
        }

        // The adapter starts with no cursor; onLoadFinished swaps in the merged cursor.
        didListAdapter = new DidListAdapter(null);
        listView.setAdapter(didListAdapter);
        // Loader id 0 is the same id that onUsersDidListResponse passes to restartLoader.
        getLoaderManager().initLoader(0, null, this);


        // A blank selectable footer after the last DID row. It is not part of the cursor, so
        // bindView never handles it.
        listView.addFooterView(new View(getActivity()), null, true);

        return view;
    }

    /**
     * The flag becomes false as soon as the task is started, not when a response arrives, so later
     * calls skip the request whatever its outcome.
     */
    public void callFirstTimeAPI() {
        if (preferences.getBoolean("first_time_for_did", true)) {
            Log.i("did-dev", "first time block called");
            // The response comes back to this fragment through onUsersDidListResponse, which
            // stores the DIDs and reloads the list.
            new DIDAsyncTask(DIDAsyncTask.REQUEST_USERS_DIDS, 1, "", getActivity(), this).execute();
            preferences.edit().putBoolean("first_time_for_did", false).commit();
        }
    }

    /**
     * When the stored caller ID is "Unknown", the position is reset to 0 so the next bind checks
     * the "No Caller ID" row. Otherwise bindView sets the position when it meets the matching
     * number.
     */
    private void onShown() {
        Log.d(TAG, "onShown: ");
        selectedCallerID = preferences.getString("phone", "Unknown");
        if (selectedCallerID.equals("Unknown")) {
            selectedCallerIdPosition = 0;
        }
    }

    private void onHidden() {
        Log.d(TAG, "onHidden: ");
    }

    private void showMenuBar() {
    }

    private void hideMenuBar() {
    }

    /**
     * Giving the root a click listener makes it consume taps on the drawer background; onClick
     * ignores them.
     */
    private void initListeners() {
        navDrawerRoot.setOnClickListener(this);
        globalNumberLayout.setOnClickListener(this);
        doNotDistSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void init(View view) {

        navDrawerRoot = (RelativeLayout) view.findViewById(R.id.nav_drawer_root);
        globalNumberLayout = (RelativeLayout) view.findViewById(R.id.global_number);
        TextView userName = (TextView) view.findViewById(R.id.user_number);
        // With no stored username this shows just "User: ".
        userName.setText("User: " + preferences.getString("username", ""));
        listView = (ListView) view.findViewById(R.id.listView);
        listViewMore = (ListView) view.findViewById(R.id.listViewMore);
        doNotDistSwitch = (SwitchButton) view.findViewById(R.id.do_not_disturb_switch);
        // This runs before initListeners attaches the switch listener, so restoring the saved
        // state happens while no listener is set.
        doNotDistSwitch.setChecked(preferences.getBoolean(DO_NOT_DISTURB_ENABLED, false));

        view.findViewById(R.id.number_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FanytelWebActivity.class));
            }
        });
    }

    /**
     * List order is display order. Each action code picks a case in performAction; codes 11 and
     * 900 have cases there but no item here.
     */
    private ArrayList<MenuItem> loadMenuItems() {
        stunInfo = SIPProvider.getStunInfo();

        ArrayList<MenuItem> listItems = new ArrayList<MenuItem>();
        listItems.add(new MenuItem(R.string.menu_account_settings, R.drawable.drawer_account_settings_selector,
                901));
        listItems.add(new MenuItem(R.string.menu_buy_credits, R.drawable.drawer_buy_credit_selector,
                5));
        listItems.add(new MenuItem(R.string.menu_transfer_credit, R.drawable.drawer_transfer_credit_selector,
                14));
        listItems.add(new MenuItem(R.string.menu_package, R.drawable.drawer_package_button_selector,
                9));

        listItems.add(new MenuItem(R.string.menu_global_number, R.drawable.drawer_global_number_selector,
                16));
        listItems.add(new MenuItem(R.string.menu_mobile_topup, R.drawable.drawer_topup_selector,
                3));
        listItems.add(new MenuItem(R.string.menu_reports, R.drawable.drawer_reports_selector,
                15));
        listItems.add(new MenuItem(R.string.menu_rates, R.drawable.drawer_rates_selector,
                7));
        listItems.add(new MenuItem(R.string.menu_support, R.drawable.drawer_support_button_selector,
                8));

        return listItems;
    }

    /**
     * Only globalNumberLayout triggers an action. The host must have called
     * setOnGlobalLayoutClickListener first, or the call throws a NullPointerException.
     */
    @Override
    public void onClick(View v) {
        if (v != navDrawerRoot) {
            if (v == globalNumberLayout) {
                onGlobalLayoutClickListener.onGlobalLayoutClick();
            }
        }
    }

    //Loader Callback Methods
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: ");
        // Each load builds its own id list on the worker thread and puts it in place when full.
        didIdsArrayList = new ArrayList<>();
        // The null URI and the "ASC" sort argument are never queried, because loadInBackground is
        // overridden to read from DataHelper.
        return new CursorLoader(getActivity(), null, null, null, null, "ASC") {
            @Override
            public Cursor loadInBackground() {
                try {
                    cursor = DataHelper.getInstance(getActivity()).getUserDIDs();
                    ArrayList<String> ids = new ArrayList<>();
                    // Reads column 0 (the DID id) of every row. CursorAdapter positions the cursor
                    // itself afterwards, so leaving it past the last row does not matter.
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                    didIdsArrayList = ids;
                    Log.d(TAG, "loadInBackground: " + didIdsArrayList.size());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // The cursor watches DID_TABLE_URI, but no loader observer is registered on it,
                    // so onUsersDidListResponse restarts the loader after storing the DIDs.
                    cursor.setNotificationUri(getActivity().getContentResolver(), DataHelper.DID_TABLE_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished: ");
        // Prepends a synthetic row at position 0 with id "-1", so real DIDs start at position 1.
        // MergeCursor reads columns by index, so the database cursor's columns 0 and 2 must be the
        // id and the number, as here. For example, two DIDs give a merged count of 3.
        MatrixCursor exRow = new MatrixCursor(new String[]{"_id", "didOwner", "didNumber"});
        exRow. addRow(new String[] {"-1","-1","No Caller ID"});
        Cursor[] cursors = {exRow,data};
        MergeCursor mc = new MergeCursor(cursors);
        Log.d(TAG, "onLoadFinished: "+data.getCount());
        // swapCursor returns the old cursor instead of closing it.
        didListAdapter.swapCursor(mc);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Clears the adapter so it holds no reference to the data the loader is releasing.
        didListAdapter.swapCursor(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Required by SwitchButton.OnCheckedChangeListener; the switch uses the field listener
     * instead.
     */
    @Override
    public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {

    }

    /**
     * Tries the Messenger deep link. If no app can handle it, startActivity throws, and the catch
     * shows a dialog whose OK button opens the app's store page.
     */
    public void sendSupportMessage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://m.me/support.example")));

        } catch (Exception e) {
            AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
            build.setMessage("Please Install Facebook Messenger First to get support via Facebook Messenger").setCancelable(true);

            build.setNeutralButton("Not Now", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            build.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
                }
            });

            AlertDialog alert = build.create();
            alert.show();
        }
    }

    private void openWhatsAppSupport() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WHATSAPP_SUPPORT_LINK)));
    }

    /**
     * Each DID is inserted into the database one by one. Loader 0 is then restarted even for an
     * empty list, so the drawer reloads from the database.
     */
    @Override
    public void onUsersDidListResponse(ArrayList<DID> didList) {
        Log.d(TAG, "onUsersDidListResponse: " + didList.size());
        for (int i = 0; i < didList.size(); i++) {
            DataHelper.getInstance(getActivity()).createUserDidEntry(didList.get(i));
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Saves the enabled state and shows a toast only when show is true; otherwise it only logs.
     */
    @Override
    public void onEnable(boolean show) {
        Log.d(TAG, "onEnable: ");
        if (show) {
            preferences.edit().putBoolean(DO_NOT_DISTURB_ENABLED, true).commit();
            showCustomizedToast("'Do not Disturb' enabled ");
        }
    }

    @Override
    public void onDisable(boolean show) {
        Log.d(TAG, "onDisable: ");
        if (show) {
            preferences.edit().putBoolean(DO_NOT_DISTURB_ENABLED, false).commit();
            showCustomizedToast("'Do not Disturb' disabled ");
        }
    }

    /**
     * Leaves both the saved preference and the switch position as they are, and shows a toast only
     * when show is true.
     */
    @Override
    public void onFailed(boolean show) {
        Log.d(TAG, "onFailed: ");
        if (show) {
            showCustomizedToast("Failed");
        }
    }

    /**
     * This callback and the ones below are required by the listener interfaces and do nothing
     * here.
     */
    @Override
    public void setSwitchStatus(String status) {

    }

    @Override
    public void onDIDListResponse(ArrayList<DID> didList) {

    }

    @Override
    public void onForwardedNumberSet(String number) {

    }

    @Override
    public void onCountryListResponse(String[] countryNames, int[] countryId) {

    }

    @Override
    public void onBuyUsersDID(DID mDid) {

    }

    @Override
    public void onUnsubscribeDid(DID mDid) {

    }

    /**
     * Position 0 is the "No Caller ID" row and stores the "Unknown" and "-1" sentinels that
     * onCreateView and onShown read back. Any other position stores the number and its DID id.
     * Each putString is committed as its own synchronous write.
     */
    private void changeCurrentCallerId(String callerID, int position, String didID) {
        selectedCallerID = callerID;
        if (position == 0) {
            preferences.edit().putString("phone", "Unknown").commit();
            preferences.edit().putString(SELECTED_DID_ID, "-1").commit();
            showCustomizedToast("Called ID removed");
        } else {
            preferences.edit().putString("phone", callerID).commit();
            preferences.edit().putString(SELECTED_DID_ID, didID).commit();
            showCustomizedToast("Called ID changed to: " + callerID);
        }
        Log.d(TAG, "changeCurrentCallerId: " + preferences.getString("phone", "Unknown"));

    }

    private void showCustomizedToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void setOnGlobalLayoutClickListener(OnGlobalLayoutClickListener onGlobalLayoutClickListener) {
        this.onGlobalLayoutClickListener = onGlobalLayoutClickListener;
    }

    /**
     * Interface definition for a callback to be invoked when global layout click
     */
    public interface OnGlobalLayoutClickListener {
        public void onGlobalLayoutClick();
    }

    /**
     * Binds the merged cursor (synthetic row plus DIDs). A row's radio is on only when its
     * position equals selectedCallerIdPosition.
     */
    private class DidListAdapter extends CursorAdapter {


        private LayoutInflater mInflater;

        public DidListAdapter(Cursor c) {
            super(getActivity(), c, false);
            mInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();

            View view = mInflater.inflate(R.layout.did_nav_drawer_list_items, null);
            holder.textView = (TextView) view.findViewById(R.id.did_no);
            holder.radio = (ImageView) view.findViewById(R.id.radio_image);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Cursor position equals list position because the list has no header; the only extra
            // view is the footer after the last row.
            final int position = cursor.getPosition();
            final String didNumber = cursor.getString(2);
            final String didID = cursor.getString(0);

            // Matching the stored caller ID moves the selection to that row. For example, if
            // "phone" holds the second DID's number, position 2 becomes checked. The "No Caller
            // ID" text never equals "Unknown", so row 0 is only checked when the position is
            // already 0.
            if (didNumber.equals(selectedCallerID)) {
                selectedCallerIdPosition = position;
            }
            holder.textView.setText(didNumber);

            if (position == selectedCallerIdPosition) {
                holder.radio.setImageResource(R.drawable.radio_on);
            } else {
                holder.radio.setImageResource(R.drawable.radio_off);
            }
            // A new listener is set on every bind, capturing this row's position, number and id.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: " + selectedCallerIdPosition);
                    // Tapping the row that is already checked does nothing.
                    if (position != selectedCallerIdPosition) {
                        // Turns off the old row's radio at once. notifyDataSetChanged below then
                        // rebinds every visible row from selectedCallerIdPosition.
                        View listViewItem = getViewByPosition(selectedCallerIdPosition, listView);
                        ImageView radioImage = (ImageView) listViewItem.findViewById(R.id.radio_image);
                        radioImage.setImageResource(R.drawable.radio_off);
                        selectedCallerIdPosition = position;
                        holder.radio.setImageResource(R.drawable.radio_on);
                        changeCurrentCallerId(didNumber, position, didID);
                        notifyDataSetChanged();

                    }
                }
            });
        }
    }


    /**
     * Returns the on-screen child for a visible position; otherwise it asks the adapter for a new
     * view that is not attached to the list. For example, with first visible position 3 and 4
     * children, the range is 3 to 6, and pos 5 maps to child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Holder for DID rows. Inside GridAdapter this name is hidden by GridAdapter's own ViewHolder.
     */
    public static class ViewHolder {
        public ImageView radio;
        public TextView textView;
    }

    /**
     * Adapter over the fixed MenuItem list. Each row's click runs performAction with that item's
     * action code.
     */
    public class GridAdapter extends BaseAdapter {

        Context context;
        private LayoutInflater mInflater;
        private ArrayList<MenuItem> items;

        public GridAdapter(Context c, ArrayList<MenuItem> items) {
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = c;
            this.items = items;
        }

        @Override
        public int getCount() {
            if (items != null)
                return items.size();
            return 0;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {

            // Positions outside 0 to count-1 return null instead of throwing.
            if (items != null && position >= 0 && position < getCount()) {

                return items.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            if (items != null && position >= 0 && position < getCount()) {

                // The item id is the action code, or 0 for an out-of-range position.
                return items.get(position).actionID;
            }

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            if (convertView == null) {
                // Views are inflated and looked up once, then reused through the tag on
                // convertView.
                convertView = mInflater.inflate(R.layout.morepage_item_layout, parent, false);
                mHolder = new ViewHolder();
                mHolder.imageView = (ImageView) convertView.findViewById(R.id.menu_icon);
                mHolder.menuLayout = (LinearLayout) convertView.findViewById(R.id.menu_layout);
                mHolder.versionLayout = (LinearLayout) convertView.findViewById(R.id.version_layout);
                mHolder.textTitle = (TextView) convertView.findViewById(R.id.menu_icon_text);
                mHolder.version = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            final MenuItem gridItem = items.get(position);
            // Every field is set on each call, so a recycled view never shows another item's icon
            // or title.
            setCatImage(gridItem.menuIconResID, mHolder, gridItem.menuName, position);

            // The click handler uses the captured gridItem, not this holder field.
            mHolder.actionID = gridItem.actionID;
            mHolder.menuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(gridItem.actionID);
                }
            });


            return convertView;
        }

        /**
         * Several actions require SIPProvider.registrationFlag and show the no-internet dialog
         * otherwise. Top-up (3) also needs Connector.FLAG and stunInfo.TOPUP. Codes without a case
         * do nothing.
         */
        private void performAction(int actionID) {
            switch (actionID) {
                case 3: {
                    boolean isRegistered = SIPProvider.registrationFlag;
                    if (!isRegistered) {
                        Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                    } else {
                        if (Connector.FLAG && stunInfo.TOPUP) {
                            StartTopup();
                        } else {
                            Toast.makeText(context, R.string.topup_not_available, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case 5:
                    if (!SIPProvider.registrationFlag)
                        Util.showNoInternetDialog(getActivity());
                    else
                        startActivity(new Intent(getActivity(), RechargeOptionMoreActivity.class));
                    break;
                case 7:
                    if (!SIPProvider.registrationFlag)
                        Util.showNoInternetDialog(getActivity());
                    else
                        startActivity(new Intent(context, RateListActivity.class));
                    break;

                case 8:
                    openWhatsAppSupport();
                    break;

                case 11:
                    startActivity(new Intent(context, FanytelWebActivity.class));
                    break;
                case 901:
                    startActivity(new Intent(context, UserActivity.class));
                    break;

                case 900:
                    startActivity(new Intent(context, AccountSettingsActivity.class));
                    break;
                case 9:
                    startActivity(new Intent(context, PackageActivity.class));
                    break;
                case 14: { // Transfer Credit
                    ((RootActivity) getActivity()).switchToMore();
                    ((RootActivity) getActivity()).removeNavDrawerIfOpened();
                    break;
                }
                case 16:

                    if (!SIPProvider.registrationFlag)
                        Util.showNoInternetDialog(getActivity());
                    else {
                        showMenuBar();
                        // As in onClick, this needs a listener set through
                        // setOnGlobalLayoutClickListener.
                        onGlobalLayoutClickListener.onGlobalLayoutClick();
                    }
                    break;
                case 15:
                    if (!SIPProvider.registrationFlag)
                        Util.showNoInternetDialog(getActivity());
                    else
                        startActivity(new Intent(context, RechargeReportActivity.class));
                    break;
                default:
                    break;
            }
        }

        /**
         * Resets the typeface and visibility as well as the icon and text, because convertView may
         * come from another row.
         */
        private void setCatImage(int imgResID, ViewHolder mHolder, String menuName, int
                position) {

            mHolder.imageView.setImageResource(imgResID);
            mHolder.textTitle.setTypeface(null, Typeface.NORMAL);
            mHolder.textTitle.setText(menuName);
            mHolder.imageView.setVisibility(View.VISIBLE);
            mHolder.textTitle.setVisibility(View.VISIBLE);
        }

        public class ViewHolder {
            public ImageView imageView;
            public TextView textTitle;
            public TextView version;
            public LinearLayout menuLayout;
            public LinearLayout versionLayout;
            int actionID;
        }

        /**
         * Returns the list object itself, not a copy.
         */
        public ArrayList<MenuItem> getItems() {
            return items;
        }

        /**
         * Swaps the list without notifying; call notifyDataSetChanged afterwards for the rows to
         * redraw. setItemsList does the same.
         */
        public void setItems(ArrayList<MenuItem> items) {
            this.items = items;
        }

        public void setItemsList(ArrayList<MenuItem> itemsList) {

            this.items = itemsList;
        }


    }


    /**
     * Sets the top-up credentials on the host before starting the top-up screen; the host must be
     * a RootActivity.
     */
    private void StartTopup() {
        ((RootActivity) getActivity()).setTopupCredential();

        Intent i = new Intent(getActivity(), MobileTopUpMainActivity.class);
        startActivity(i);
    }

    /**
     * Inner, non-static class because its constructor calls the fragment's getString. Items must
     * therefore be created while the fragment is attached.
     */
    public class MenuItem {

        private String menuName;
        private int menuIconResID;
        private int actionID;

        /**
         * Constructor used for creating MenuDrawer menu items
         *
         * @param menuTitle  String resource of the item title
         * @param menuIcon   The icon to represent this item
         * @param actionCode A special code used to identify a menu item
         */
        public MenuItem(int menuTitle, int menuIcon, int actionCode) {
            // The title resource is resolved once, at construction.
            menuName = getString(menuTitle);
            menuIconResID = menuIcon;
            actionID = actionCode;
        }
    }
}
