/*
 * Wraps one BillingClient per instance. The constructor starts the connection.
 * onBillingSetupFinished then loads skuDetails for the in-app SKUs and replays owned purchases
 * through onPurchasesUpdated. launchBillingFlow needs a loaded SkuDetails, and its result arrives
 * in onPurchasesUpdated. There, purchased and correctly signed purchases are consumed when every
 * SKU in them is auto-consumable. Each one waits in consuming, keyed by token, until
 * onConsumeResponse hands it to the OnConsumed callback.
 */
package com.elvalio.itelmobiledialer.inappbilling;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's link to Google Play Billing: connects, loads the in-app products, launches a purchase,
 * checks each purchase's signature with the app's public key, consumes the auto-consumed products and
 * reports each consumed purchase. Without a reachable store nothing loads and nothing is bought.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener, ConsumeResponseListener
{
    public interface OnConsumed
    {
        void onConsumed(Purchase purchase);
    }

    private static final String TAG = "BillingDataSource";
    /**
     * The single live source; getInstance replaces it instead of reusing it.
     */
    private static BillingDataSource instance;

    private final BillingClient billingClient;
    private final List<String> inappSkus;
    private final List<String> autoConsumeSkus;
    private final OnConsumed onConsumed;
    /**
     * Filled asynchronously after setup and keyed by SKU; it is empty until the store answers, so
     * an early launchBillingFlow returns false.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Purchases waiting for their consume reply, keyed by purchase token, because the reply
     * carries only the token.
     */
    private final Map<String, Purchase> consuming = new HashMap<>();
    /**
     * Must be set before purchases arrive; decoding a null key throws, so every purchase fails the
     * signature check until it is set.
     */
    private String publicKey;

    private BillingDataSource(Application application, String[] inappSkus, String[] autoConsumeSkus, OnConsumed onConsumed)
    {
        this.inappSkus = Arrays.asList(inappSkus);
        this.autoConsumeSkus = Arrays.asList(autoConsumeSkus);
        this.onConsumed = onConsumed;
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /** Subscriptions are not sold; a new call replaces the earlier source and its listener. */
    public static synchronized BillingDataSource getInstance(Application application, String[] inappSkus, String[] subscriptionSkus,
                                                             String[] autoConsumeSkus, OnConsumed onConsumed)
    {
        if (instance != null)
        {
            instance.billingClient.endConnection();
        }
        instance = new BillingDataSource(application, inappSkus, autoConsumeSkus, onConsumed);
        return instance;
    }

    public void setBase64EncodedPublicKey(String key)
    {
        publicKey = key;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result)
    {
        Log.d(TAG, "Billing setup: " + result.getResponseCode() + " " + result.getDebugMessage());
        // After a failed setup nothing is queried, so skuDetails stays empty and every
        // launchBillingFlow returns false.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            return;
        }
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inappSkus).build(),
                (r, details) -> {
                    // A failed details query leaves details null, and the products stay unknown.
                    if (details != null)
                    {
                        for (SkuDetails d : details)
                        {
                            skuDetails.put(d.getSku(), d);
                        }
                    }
                });
        // Purchases owned from earlier sessions go through the same checks and consumption as new
        // ones.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        Log.d(TAG, "Billing service disconnected");
    }

    /** Returns false when the product is not known to the store (not loaded, or no store). */
    public boolean launchBillingFlow(Activity activity, String sku)
    {
        SkuDetails details = skuDetails.get(sku);
        if (details == null)
        {
            Log.e(TAG, "No store details for " + sku + "; the purchase cannot start");
            return false;
        }
        // true only means the purchase screen started; the purchase itself arrives later in
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
                .getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
        {
            return;
        }
        for (Purchase purchase : purchases)
        {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !isSignatureValid(purchase))
            {
                continue;
            }
            // With containsAll, a purchase covering several SKUs is consumed only if every one is
            // auto-consumable; any other purchase stays owned.
            if (autoConsumeSkus.containsAll(purchase.getSkus()))
            {
                // Stored before consumeAsync so the reply can always find the purchase.
                consuming.put(purchase.getPurchaseToken(), purchase);
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), this);
            }
        }
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken)
    {
        // A purchase not consumed stays owned in the store and is offered again on the next connection.
        Purchase purchase = result.getResponseCode() == BillingClient.BillingResponseCode.OK ? consuming.remove(purchaseToken) : null;
        // A failed consume leaves the entry in consuming and reports nothing.
        if (purchase != null)
        {
            onConsumed.onConsumed(purchase);
        }
    }

    private boolean isSignatureValid(Purchase purchase)
    {
        try
        {
            // The key is decoded and rebuilt for each purchase; it is an X.509-encoded RSA key in
            // Base64.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            // Checks the signature over the exact bytes of the purchase JSON; any decoding or
            // crypto error counts as invalid.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
