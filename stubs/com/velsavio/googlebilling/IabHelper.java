/*
 * Stand-in for the googlebilling IabHelper, the older Play in-app billing helper, whose store is
 * not rebuilt here. It reads and changes the same in-memory store as the Play Billing stand-in
 * (com.android.billingclient.api.BillingClient) and answers at once, unpaid unless a test sets
 * BillingClient.paid: a purchase flow ends cancelled by the user, and a product that the catalog
 * lacks is unavailable.
 */
package com.velsavio.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * The public key is ignored here, so purchases are never checked against a signature, unlike
     * the real helper, which verifies each one with it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Setup always succeeds at once here, with no billing service to bind to, unlike the real
     * helper, which reports setup only after connecting to Google Play.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * The declared IabAsyncInProgressException is never thrown here, whereas the real helper
     * throws it while another asynchronous operation is still running.
     */
    public void queryInventoryAsync(boolean querySkuDetails, boolean queryHistory, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        Inventory inventory = new Inventory();
        try {
            for (com.android.billingclient.api.Purchase purchase : BillingClient.owned) {
                inventory.purchases.add(toPurchase(purchase));
            }
            if (queryHistory) {
                for (com.android.billingclient.api.Purchase purchase : BillingClient.history) {
                    inventory.history.add(toPurchase(purchase));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (querySkuDetails) {
            List<String> skus = new ArrayList<>(moreItemSkus);
            skus.addAll(moreSubsSkus);
            for (String sku : skus) {
                ProductDetails details = BillingClient.catalog.get(sku);
                if (details != null) {
                    inventory.skuDetails.add(new SkuDetails(details));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launch(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launch(sku, listener);
    }

    private void launch(String sku, OnIabPurchaseFinishedListener listener) {
        if (!BillingClient.catalog.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable"), null);
        } else if (!BillingClient.paid) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), toPurchase(BillingClient.charge(sku)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        boolean consumed = BillingClient.consume(purchase.getToken());
        listener.onConsumeFinished(purchase, consumed ?
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()) :
                new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
    }

    /** Purchase flows answer at once, so no activity result is left for this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static Purchase toPurchase(com.android.billingclient.api.Purchase purchase) throws JSONException {
        String type = BillingClient.typeOf(purchase.getProducts().get(0));
        return new Purchase(type != null ? type : BillingClient.ProductType.INAPP, purchase.getOriginalJson(), purchase.getSignature());
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
