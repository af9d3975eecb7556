/*
 * Stand-in for Google Play Billing's BillingClient. The Play store is a billing service and is not
 * rebuilt: this holds the store's side in memory (its catalog, the purchases a user owns and the
 * purchase history) and answers at once, on the caller's thread. It answers unpaid: a product
 * that the catalog lacks is unavailable, a purchase flow ends cancelled by the user, and owned
 * purchases and history start empty. Only test code sets paid, to have a flow charge for the
 * product. The googlebilling IabHelper stand-in reads the same store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /** The store's products by id. */
    public static final Map<String, ProductDetails> catalog = new HashMap<>();
    /** Purchases the user owns: a consumed one leaves, and a replaced subscription too. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Every purchase ever made. */
    public static final List<Purchase> history = new ArrayList<>();
    public static boolean paid = false;

    private static final String LOG_DOMAIN = "BillingClient";
    private static int orderCount = 0;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The type of a product in the catalog, or null if the catalog lacks it. */
    public static String typeOf(String productId) {
        ProductDetails details = catalog.get(productId);
        return details != null ? details.getProductType() : null;
    }

    /** Charges the user for the product and returns the purchase, which is then owned and in history. */
    public static Purchase charge(String productId) {
        String json = String.format(Locale.ROOT,
                "{\"orderId\":\"GPA.%04d\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":0,\"purchaseToken\":\"%s\",\"acknowledged\":false}",
                ++orderCount, productId, System.currentTimeMillis(), UUID.randomUUID());
        try {
            Purchase purchase = new Purchase(json, "");
            owned.add(purchase);
            history.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes an owned purchase by its token, and says whether there was one. */
    public static boolean consume(String purchaseToken) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();

        if (!catalog.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }

        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else if (ownedOfType(typeOf(productId)).stream().anyMatch(p -> p.getProducts().contains(productId))) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else {
            BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
            if (update != null) {
                Log.i(LOG_DOMAIN, "Replacing " + update.oldPurchaseToken + " with proration mode " + update.replaceProrationMode);
                consume(update.oldPurchaseToken);
            }
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(charge(productId)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int responseCode = consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(responseCode), params.purchaseToken);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : history) {
            if (params.productType.equals(typeOf(purchase.getProducts().get(0)))) {
                try {
                    records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), ownedOfType(params.productType));
    }

    /** The owned purchases whose product is of the given type. */
    public static List<Purchase> ownedOfType(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (productType != null && productType.equals(typeOf(purchase.getProducts().get(0)))) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
