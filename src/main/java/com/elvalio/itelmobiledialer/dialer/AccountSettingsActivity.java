/*
 * Account settings screen that shows the signed-in username and app version, lists selectable
 * caller IDs and offers logout. A loader reads the user's DIDs through DataHelper, and
 * onLoadFinished merges them behind a row for the account's own username. The adapter highlights
 * whichever row matches the caller ID saved under "phone". Choosing a row saves it, then
 * broadcasts a SIP unregister followed by a registration restart. Logout broadcasts the
 * unregister, waits 1000 ms, clears data and credentials and opens GoogleSignInActivity. On the
 * first visit, and again after each logout, a DIDAsyncTask fetches the user's DIDs; its callback
 * stores them and restarts the loader.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.did.DID;
import com.elvalio.itelmobiledialer.did.DIDAsyncTask;
import com.elvalio.itelmobiledialer.did.OnDidResponseListener;
import com.elvalio.itelmobiledialer.pushhelper.PushStaticData;
import com.elvalio.itelmobiledialer.pushhelper.ShowSingleDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.senatel.bbcall.R;

import java.util.ArrayList;

public class AccountSettingsActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnDidResponseListener
{
    /**
     * Preferences key under which changeCurrentCallerId stores the id of the chosen DID row.
     */
    public static final String SELECTED_DID_ID = "did_id";

    /**
     * Set while the logout dialog is showing and cleared by its dismiss listener, so repeated taps
     * on logout open only one dialog.
     */
    private boolean isDialogVisible;
    private TextView userpin, logout, versionText;
    /**
     * Merged-cursor position of the highlighted row; -1 means it is not yet known and bindView
     * will set it once it binds the row matching selectedCallerID.
     */
    private int selectedCallerIdPosition=0;
    private ListView listView;
    private DidListAdapter didListAdapter;
    private String selectedCallerID;
    private CheckBox pushCheck;
    private String TAG = "AccountSettingsActivity";
    public static class ViewHolder {
        public TextView textView;
        public ImageView radio;
        public RelativeLayout root;
    }
    private SharedPreferences preferences;
    private Handler handler;
    private ArrayList<String> didIdsArrayList;
    /**
     * Written by the loader's background thread in loadInBackground, and returned from there as
     * the load result.
     */
    private Cursor cursor=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        handler = new Handler(getMainLooper());
        initView();
        didListAdapter = new DidListAdapter(null);
        // The footer is added before setAdapter, so the ListView wraps the adapter; with no header
        // views, list positions still equal cursor positions.
        listView.addFooterView(new View(this), null, true);
        listView.setAdapter(didListAdapter);
        // Loader id 0 is the same id restarted by onUsersDidListResponse, so a refetch replaces
        // this load rather than adding a second one.
        getLoaderManager().initLoader(0, null, this);

        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // The flag defaults to true and is cleared before the fetch starts, so the server request
        // runs once until logout writes true again.
        if(preferences.getBoolean("first_in_settings", true)){
            preferences.edit().putBoolean("first_in_settings", false).commit();
            // This activity is passed as both context and listener, so the result comes back
            // through onUsersDidListResponse; the thread-pool executor lets it run alongside other
            // AsyncTasks instead of queuing on the serial executor.
            new DIDAsyncTask(2, 1,"",AccountSettingsActivity.this,AccountSettingsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        userpin.setText(preferences.getString("username",""));
        versionText.setText(Configuration.VERSION);

        // With no saved phone, position 0 is highlighted, which is the account's own row added
        // first in onLoadFinished; otherwise -1 waits for bindView to find the matching row.
        selectedCallerID = preferences.getString("phone", "Unknown");
        Log.d(TAG, "onCreate: "+selectedCallerID);
        if (selectedCallerID.equals("Unknown"))
            selectedCallerIdPosition = 0;
        else
            selectedCallerIdPosition = -1;

        checkPush();
    }


    /**
     * Opens the system per-app notification settings, passing the package both as the
     * app_package/app_uid extras that older Android versions read and as the EXTRA_APP_PACKAGE key
     * that newer ones read.
     */
    private void goToNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivity(intent);
    }
    private void initView() {
        listView=findViewById(R.id.listView);
        userpin=findViewById(R.id.userpin);
        versionText =(TextView) findViewById(R.id.version);
        logout=findViewById(R.id.logout);
        pushCheck =findViewById(R.id.push_check_box);

        // Only the logout view is registered here; onClick tells views apart by identity.
        logout.setOnClickListener(this);
    }
    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: ");
        didIdsArrayList = new ArrayList<>();
        // The URI, projection and "ASC" sort order are never used, because loadInBackground is
        // overridden and queries DataHelper directly.
        return  new CursorLoader(this, null, null, null, null, "ASC") {

            @Override
            public Cursor loadInBackground() {

                DataHelper dbHelper = null;
                try {

                    dbHelper = DataHelper.getInstance(AccountSettingsActivity.this);

                    cursor = dbHelper.getUserDIDs();
                    // Reading every row leaves the cursor after the last row; this does not affect
                    // display, because CursorAdapter and MergeCursor move to each position before
                    // reading it.
                    while (cursor.moveToNext()) {
                        didIdsArrayList.add(cursor.getString(0));
                    }
                    Log.d(TAG, "loadInBackground: "+ didIdsArrayList.size());


                } catch (SQLException e) {
                    // On SQLException the cursor field keeps whatever the previous load left
                    // there, and that value is returned.
                    e.printStackTrace();
                }
                if (cursor != null) {

                    // Tags the cursor with DID_TABLE_URI so change notifications for that table
                    // reach observers registered on this cursor.
                    cursor.setNotificationUri(getContext().getContentResolver(), DataHelper.DID_TABLE_URI);
                }
                return cursor;
            }
        };
    }

    private void showLogOutConfirmationDialog(){
        if(isDialogVisible)
            return;
        isDialogVisible = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        TextView number = (TextView)dialog.findViewById(R.id.number);
        // The dialog reuses the buy_confirmation_dialog layout, so its number field is blanked and
        // only the logout question shows.
        number.setText("");
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText(getString(R.string.log_out_confirmation));

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss that follows triggers the dismiss listener, which clears
                // isDialogVisible.
                doLogOut();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogVisible = false;
            }
        });
        dialog.show();
    }

    private void doLogOut(){
        unregisterSipProvider();
        // The unregister broadcast goes out right away; the rest of logout runs 1000 ms later on
        // the main thread through handler.
        handler.postDelayed(logoutRunnable,1000);
    }

    private Runnable logoutRunnable =   new Runnable() {
        @Override
        public void run() {
            DataHelper.getInstance(AccountSettingsActivity.this).clearAllData();
            // Besides blanking the credentials, this sets show_login_page and resets
            // first_in_settings, so the next visit to settings fetches the DIDs again; commit
            // writes synchronously before the activity exits.
            preferences.edit().putString("username", "").putString("password", "").putBoolean("show_login_page", true).putBoolean("first_in_settings", true).commit();
            stopSIPRegistration();
            exit();
        }
    };



    private void exit(){
        Intent intent = new Intent(AccountSettingsActivity.this, GoogleSignInActivity.class);
        startActivity(intent);
        finish();
    }
    private synchronized void stopSIPRegistration() {
        // stopSIPRegistration, unregisterSipProvider and restartRegistration all send this action
        // and differ only in the extra key they carry (stop_registration, send_unregister,
        // start_registration), each with an empty value.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished: ");
        // The account's own number is listed first, ahead of the user's DIDs
        MatrixCursor facebookMc = new MatrixCursor(new String[]{"_id", "didOwner", "didNumber"});
        // bindView reads column 0 as the DID id and column 2 as the number, so choosing this row
        // stores "-2" under SELECTED_DID_ID and the username under "phone".
        facebookMc.addRow(new String[]{"-2","-1",preferences.getString("username","")});

        Cursor[] cursors =  {facebookMc,cursor};
        // Merged positions are 0 for the account row and 1 to n for the n DIDs, which is why a
        // missing saved phone maps to position 0.
        MergeCursor extras = new MergeCursor(cursors);
        Log.d(TAG, "onLoadFinished: "+cursor.getCount());
        // swapCursor leaves the previous merged cursor open; the data cursor inside it belongs to
        // the loader.
        didListAdapter.swapCursor(extras);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference when the loader's data is released, so no rows are bound
        // from a stale cursor.
        didListAdapter.swapCursor(null);

    }
    @SuppressWarnings("deprecation")
    private class DidListAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public DidListAdapter(Cursor c) {
            // autoRequery is false, so the adapter reloads only through swapCursor when the loader
            // delivers new data.
            super(AccountSettingsActivity.this, c, false);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            View root = mInflater.inflate(R.layout.did_nav_drawer_list_items, null);
            viewHolder.textView = (TextView) root.findViewById(R.id.did_no);
            viewHolder.radio  = (ImageView)root.findViewById(R.id.radio_image);
            viewHolder.root = (RelativeLayout)root.findViewById(R.id.root_layout);
            root.setTag(viewHolder);
            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // With no header views this cursor position is also the list position, which
            // getViewByPosition relies on.
            final int position = cursor.getPosition();
            final String callerID = cursor.getString(2);
             final String didId =  cursor.getString(0);

            // For example, if the saved phone equals the third DID, it sits at merged position 3
            // and becomes the highlighted row when bound.
            if(callerID.equals(selectedCallerID))
                selectedCallerIdPosition = position;


            holder.textView.setText(callerID);
            if(position==selectedCallerIdPosition) {
                holder.radio.setImageResource(R.drawable.radio_on_fanytel);
            }
            else {
                holder.radio.setImageResource(R.drawable.radio_off_fanytel);
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: "+selectedCallerIdPosition);
                    // Tapping the row that is already highlighted does nothing.
                    if(position!=selectedCallerIdPosition){
                        if(selectedCallerIdPosition != -1) {
                            // If the old row is off screen, getViewByPosition returns a new
                            // unattached view, so this change is not visible; notifyDataSetChanged
                            // below rebinds the visible rows anyway.
                            ImageView radio1  = (ImageView)getViewByPosition(selectedCallerIdPosition,listView).findViewById(R.id.radio_image);

                            radio1.setImageResource(R.drawable.radio_off);
                        }
                        selectedCallerIdPosition = position;
                        // The immediate update uses radio_off and radio_on; the rebind from
                        // notifyDataSetChanged then applies the _fanytel variants that bindView
                        // chooses.
                        holder.radio.setImageResource(R.drawable.radio_on);
                        // The choice is saved before the rebind, so bindView already sees the new
                        // selectedCallerID.
                        changeCurrentCallerId(callerID,position,didId);
                        notifyDataSetChanged();
                    }
                }
            });

        }
    }
    public void onCancel(View view) {

        // Closes the screen by running the normal back navigation.
        onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if(v == logout){
            showLogOutConfirmationDialog();
        }

    }

    /**
     * This method is used to get view an item from a Listview by Position.
     * position is cursor position.
     */
    public View getViewByPosition(int position, ListView listView) {
        // For example, with the first visible position 3 and 5 children, positions 3 to 7 are on
        // screen and position 5 maps to child index 2.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition ) {
            // getAdapter returns the footer wrapper; its positions match the DID adapter's because
            // the list has no headers.
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }


    /**
     * Saves the caller ID and DID id with two separate commits, shows a toast, then resets SIP
     * registration in a fixed order: unregister, clear the static flag, start registration.
     */
    private void changeCurrentCallerId(String callerID, int position, String didId){

        selectedCallerID = callerID;
        preferences.edit().putString("phone", selectedCallerID).commit();
        preferences.edit().putString(SELECTED_DID_ID, didId).commit();
        showCustomizedToast("Caller ID changed to: " +callerID);

        unregisterSipProvider();
        // SIPProvider.registrationFlag is cleared between the unregister and restart broadcasts,
        // so it is already false when the restart is sent.
        com.elvalio.itelmobiledialer.signalling.SIPProvider.registrationFlag=false;
        restartRegistration();
        Log.d(TAG, "changeCurrentCallerId: "+preferences.getString("phone","Unknown"));
    }
    private synchronized void unregisterSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private synchronized void restartRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    private void showCustomizedToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onUsersDidListResponse(ArrayList<DID> didList) {
        Log.d(TAG, "onUsersDidListResponse: "+didList.size());
        for(int i=0;i<didList.size();i++){
            DataHelper.getInstance(this).createUserDidEntry(didList.get(i));
        }
        getLoaderManager().restartLoader(0,null,this);

    }
    /**
     * The remaining listener callbacks are empty; this screen only requests the user's DID list.
     */
    @Override
    public void onCountryListResponse(String[] strings, int[] intArray) {

    }


    @Override
    public void onDIDListResponse(ArrayList<DID> mDIdList) {

    }

    @Override
    public void onForwardedNumberSet(String forwardNumber) {

    }

    @Override
    public void onBuyUsersDID(DID did) {

    }

    @Override
    public void onUnsubscribeDid(DID did) {

    }

    /**
     * Hides the push row when PushStaticData says the popup should not be offered; the click
     * listener is attached either way, but a GONE view receives no clicks.
     */
    public void checkPush(){
        LinearLayout ll_push = (LinearLayout)findViewById(R.id.ll_push);
        Log.e("push: ","device name: "+ Build.MODEL);
        if(!PushStaticData.shouldShowPushNotificationPopup(this))
            ll_push.setVisibility(View.GONE);

        ll_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShowSingleDialog().showSinglePopup(AccountSettingsActivity.this);
            }
        });
    }

}
