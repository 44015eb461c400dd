/*
 * Shows the user's subscribed packages and keeps reloading them while a pending-subscription flag
 * in the MobileDialer preferences is true. Each load starts a PackageAsyncTask with this activity
 * passed in. onSubscribedPackageResponse fills the list, saves the package count and clears the
 * flag, which ends the repeat. onResume arms a Handler that reruns the load every five seconds
 * while the flag holds, and onPause cancels it. The add button opens PackageBuyActivity, and an OK
 * result triggers a fresh load.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.senatel.bbcall.R;

import java.util.ArrayList;

public class PackageActivity extends Activity implements OnPackageApiResponse{

    private static final String TAG = "PackageActivity";
    /**
     * Lets onActivityResult recognise results coming back from PackageBuyActivity.
     */
    private static final int PACKAGE_BUY_REQUEST_CODE = 1000;
    private Button addPackage;
    private RecyclerView subscribedPackageRv;
    /**
     * Poll interval in milliseconds: 5000 means one reload every five seconds while polling.
     */
    private long delay=5000;
    /**
     * Created anew in each onResume, so onPause relies on onResume having run first.
     */
    private Handler loadSubscribedPackageHandler;
    private SharedPreferences preferences;

    /**
     * Loads first and then reschedules itself only while the flag is still true. The flag is read
     * right after the async load starts, before its response can clear the flag, so one extra run
     * can happen after the last needed one.
     */
    private Runnable loadSubscribePackageRunnable = new Runnable() {
        @Override
        public void run() {
            loadSubscribedData();

            if(preferences.getBoolean("is_get_subscribed_package_api_call_needed",false)){
                Log.i(TAG, "set postDelayed");
                loadSubscribedPackageHandler.postDelayed(loadSubscribePackageRunnable, delay);
            }else {
                Log.i(TAG, "not set postDelayed");
            }


        }
    };

    @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_color));
        setContentView(R.layout.activity_package);
        initView();

        // Must be set before onResume and before any response handler runs, since both read it.
        preferences = getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);
        loadSubscribedData();
        // Uses the count saved by the previous response so the button label is right before the
        // new load returns; it is 0 when nothing has been stored.
        int activePackageCount=preferences.getInt("active_package_count",0);
        if(activePackageCount>0){
            addPackage.setText(R.string.add_more_packages);
        }


    }

    @Override
    protected void onResume() {
        loadSubscribedPackageHandler=new Handler();

        if(preferences.getBoolean("is_get_subscribed_package_api_call_needed",false)){
           Log.i(TAG,"isNewPackageSubscribed true... call loadSubscribedPackageHandler runnable");
           // The first rerun waits a full delay, so it does not repeat the load that onCreate has
           // just started.
           loadSubscribedPackageHandler.postDelayed(loadSubscribePackageRunnable,delay);
        }else {
            Log.i(TAG,"isNewPackageSubscribed false");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is hidden; removing the runnable also stops it from
        // rescheduling itself.
        loadSubscribedPackageHandler.removeCallbacks(loadSubscribePackageRunnable);
        super.onPause();
    }

    private void loadSubscribedData(){
        PackageAsyncTask packageAsyncTask = new PackageAsyncTask(this, "getSubscribedPackages", true,this);
        packageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {
        addPackage = (Button) findViewById(R.id.add_package);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Avenir_Black.otf");
        addPackage.setTypeface(typeface);
        addPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPackageBuyActivity();
            }
        });

        subscribedPackageRv = (RecyclerView) findViewById(R.id.subscribed_package_rv);
        subscribedPackageRv.setLayoutManager(new LinearLayoutManager(this));
    }

    private void startPackageBuyActivity() {
        Intent intent = new Intent(this, PackageBuyActivity.class);
        startActivityForResult(intent, PACKAGE_BUY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed purchase leaves the current list unchanged.
        if(requestCode == PACKAGE_BUY_REQUEST_CODE && resultCode == RESULT_OK){
            loadSubscribedData();
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onAvailablePackageResponse(ArrayList<Package> packageArrayList) {

    }

    @Override
    public void onSubscribedPackageResponse(ArrayList<Package> packageArrayList) {
        SubscribedPackageAdapter adapter = new SubscribedPackageAdapter(packageArrayList, this);
        subscribedPackageRv.setAdapter(adapter);
        // The label only ever switches to "add more"; it is never set back here, even when the
        // list comes back empty.
        if(packageArrayList.size()>0){
            addPackage.setText(getString(R.string.add_more_packages));
        }
        // commit() writes synchronously; clearing the flag here stops the polling loop at its next
        // check.
        preferences.edit()
                .putInt("active_package_count", packageArrayList.size())
                .putBoolean("is_get_subscribed_package_api_call_needed",false)
                .commit();
    }

    @Override
    public void onPackageSubscribed(String subscribedPackageID) {

    }

    @Override
    public void onFailed(String errorMessage) {
        Log.d(TAG, "onFailed: ");
        // Every failure is shown to the user as "no active packages", whatever errorMessage
        // contains.
        Toast.makeText(PackageActivity.this, getString(R.string.no_active_packages), Toast.LENGTH_SHORT).show();
    }
}
