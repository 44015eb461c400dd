/*
 * Drives the package shop through PackageAsyncTask, with this activity acting as both the API
 * listener and the buy-button handler. onCreate starts the available-packages request. The reply
 * fills the RecyclerView with an AvailablePackageAdapter, whose buy taps return here through
 * onBuyClick. Each tap starts a subscribePackage request, and a successful purchase finishes the
 * activity.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.senatel.bbcall.R;

import java.util.ArrayList;

/**
 * The package shop: lists the packages on sale and buys the one whose buy button is tapped. A
 * purchase returns RESULT_OK and asks PackageActivity to reload its list until it arrives.
 */
public class PackageBuyActivity extends Activity implements OnPackageApiResponse, OnBuyButtonClick {

    private RecyclerView availablePackageRv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_buy);
        availablePackageRv = (RecyclerView) findViewById(R.id.available_package_rv);
        availablePackageRv.setLayoutManager(new LinearLayoutManager(this));
        // The request runs on the thread pool with a progress dialog. Its list arrives in
        // onAvailablePackageResponse, and any failure arrives in onFailed.
        new PackageAsyncTask(this, "getAvailablePackages", true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBuyClick(Package packageToBuy) {
        // The package id becomes the task's first parameter, which PackageAsyncTask appends as
        // packageID.
        new PackageAsyncTask(this, "subscribePackage", true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageToBuy.getPackageID());
    }

    @Override
    public void onAvailablePackageResponse(ArrayList<Package> packageArrayList) {
        AvailablePackageAdapter adapter = new AvailablePackageAdapter(packageArrayList, this);
        adapter.setOnBuyButtonClick(this);
        availablePackageRv.setAdapter(adapter);
    }

    @Override
    public void onSubscribedPackageResponse(ArrayList<Package> packageArrayList) {
    }

    @Override
    public void onPackageSubscribed(String subscribedPackageID) {
        // commit() writes the flag synchronously, so it is saved before finish() returns control
        // to the previous screen.
        getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE).edit().putBoolean("is_get_subscribed_package_api_call_needed", true).commit();
        Toast.makeText(this, R.string.package_subscribed, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailed(String errorMessage) {
        // The server's message is shown when there is one; otherwise a generic failure text is
        // shown.
        Toast.makeText(this, TextUtils.isEmpty(errorMessage) ? getString(R.string.package_request_failed) : errorMessage, Toast.LENGTH_SHORT).show();
    }
}
