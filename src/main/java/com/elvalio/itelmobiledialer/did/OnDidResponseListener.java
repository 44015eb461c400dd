package com.elvalio.itelmobiledialer.did;

import java.util.ArrayList;

/**
 * Results of the DID API calls made by DIDAsyncTask.
 */
public interface OnDidResponseListener
{
    void onUsersDidListResponse(ArrayList<DID> didList);

    void onCountryListResponse(String[] countryNames, int[] countryIds);

    void onDIDListResponse(ArrayList<DID> didList);

    void onForwardedNumberSet(String forwardedNumber);

    void onBuyUsersDID(DID did);

    void onUnsubscribeDid(DID did);
}
