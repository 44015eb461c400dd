package com.elvalio.itelmobiledialer.packages;

import java.util.ArrayList;

/**
 * Results of PackageAsyncTask, delivered on the main thread.
 */
public interface OnPackageApiResponse {
    void onAvailablePackageResponse(ArrayList<Package> packageArrayList);

    void onSubscribedPackageResponse(ArrayList<Package> packageArrayList);

    void onPackageSubscribed(String subscribedPackageID);

    void onFailed(String errorMessage);
}
