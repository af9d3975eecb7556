/*
 * Connects the Play Billing client to the Provider interface. Product ids are registered by type
 * (consumable, non-consumable, subscription), and their details and owned purchases are loaded
 * through BillingService. Purchase flows are launched from here, and their outcomes are reported
 * to the ProviderDelegate. Purchases from onPurchasesUpdated or from purchase queries become
 * Transaction objects, cached by purchase token in _pendingTransactions until finishTransaction
 * consumes or acknowledges them; the response callback then drops the token. Owned product ids are
 * also marked in LocalHistoryItemsRetriever, which answers the history queries. Subscription
 * replacement needs registerSubscriptionGroups; without it subscriptions go through the plain
 * purchase path.
 */
package com.velsavio.inapppurchases.providers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velsavio.inapppurchases.Provider;
import com.velsavio.inapppurchases.ProviderDelegate;
import com.velsavio.inapppurchases.SubscriptionGrouping;
import com.velsavio.inapppurchases.Transaction;
import com.velsavio.inapppurchases.providers.google.BillingService;
import com.velsavio.inapppurchases.providers.google.HistoryListener;
import com.velsavio.inapppurchases.providers.google.LocalHistoryItemsRetriever;
import com.velsavio.inapppurchases.providers.google.ProductListener;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Passed as the PurchasesUpdatedListener to BillingService in the constructor, so results of
 * launched flows come back through onPurchasesUpdated.
 */
public class GoogleProvider implements Provider, PurchasesUpdatedListener {

    /**
     * Play Billing gives prices in micro-units, so dividing by 1E6 turns 4990000 micros into 4.99.
     */
    final double MICRO_UNITS_COEFF = 1E6;
    private BillingService _billingService;
    private ProviderDelegate _delegate = null;
    private LocalHistoryItemsRetriever _localHistoryItemsRetriever;
    /**
     * Product of the flow in progress; empty means none. It is set inside the purchase runnable
     * and cleared by onPurchasesUpdated or a failed launch. Cancel and failure reports take the
     * product id from here, because a BillingResult names no product.
     */
    private String _currentPurchaseProductId = "";
    /**
     * Registered ids by type. registerProducts clears and refills all three, and the is* helpers
     * classify an id purely by membership.
     */
    private Set<String> _nonConsumableIds = new HashSet<>();
    private Set<String> _consumableIds = new HashSet<>();
    private Set<String> _subscriptionsIds = new HashSet<>();
    /**
     * Purchased transactions keyed by purchase token, waiting for finishTransaction. The consume
     * and acknowledge callbacks remove their token whatever the response code.
     */
    private HashMap<String, Transaction> _pendingTransactions = new HashMap<>();
    /**
     * Both modes default to immediate with time proration; getSubscriptionProrationMode chooses
     * between them by comparing group indexes.
     */
    private SubscriptionProrationMode _upgradeProrationMode = SubscriptionProrationMode.ImmediateWithTimeProration;
    private SubscriptionProrationMode _downgradeProrationMode = SubscriptionProrationMode.ImmediateWithTimeProration;
    private SubscriptionGrouping _subscriptionGrouping = null;
    private final static String LOG_DOMAIN = "GoogleProvider";
    /**
     * hasSubscriptionFreeTrialPeriod requires the formatted price to equal this text, ignoring
     * case, in addition to a zero micro amount.
     */
    private static final String FREE_TRIAL_PRICE_TAG = "Free";
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Rejects a null delegate at once, because every result path reports through _delegate without
     * a null check. The history retriever and BillingService are built from the same context.
     */
    public GoogleProvider(Context context, ProviderDelegate delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate must not be null");
        }

        _delegate = delegate;

        _localHistoryItemsRetriever = new LocalHistoryItemsRetriever(context);
        _billingService = new BillingService(context, this);
    }

    /**
     * Queries owned purchases of both INAPP and SUBS types and blocks the calling thread until
     * both responses have arrived, then returns them combined. Each OK response is also written to
     * local history. A failed response contributes nothing, so the result can hold one type or
     * none.
     */
    private List<Purchase> GetPurchasesListOfTypeAndUpdateDiskData(boolean beFullUpdate) {
        String[] productTypes = new String[]{BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS};

        // One count per product type, so await returns only after both queries have answered.
        final CountDownLatch countDownLatch = new CountDownLatch(productTypes.length);

        final List<Purchase> allPurchases = new LinkedList<>();

        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    allPurchases.addAll(purchases);
                    addPurchasesToLocalHistory(purchases);
                }

                // Counted down on every response, OK or not, so a failed query still lets the wait
                // end.
                countDownLatch.countDown();
            }
        };

        for (int i = 0; i < productTypes.length; ++i) {
            queryPurchasesListOfType(productTypes[i], listener);
        }

        try {
            // If interrupted, the error is logged and whatever purchases have arrived so far are
            // returned.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Log.e(LOG_DOMAIN, "Error while retrieving purchases list: " + e.getMessage());
        }

        return allPurchases;
    }

    /**
     * Picks the phase used by the subscription price getters and returns null when details, offers
     * or the phase are missing. For a first offer with phases [free trial, 4.99 monthly], the
     * monthly phase is returned, or the free trial when freeTrialPeriod is set.
     */
    @Nullable
    private ProductDetails.PricingPhase GetSubscriptionPricingPhase(final String productId, final boolean freeTrialPeriod) {
        ProductDetails productDetails = getProductDetails(productId);

        if (productDetails == null)
            return null;

        List<ProductDetails.SubscriptionOfferDetails> detailsList = productDetails.getSubscriptionOfferDetails();

        if (detailsList == null || detailsList.isEmpty()) {
            Log.e(LOG_DOMAIN, String.format("Subscription data not found for productId %s", productId));
            return null;
        }

        // The body returns on its first pass, so offers after the first are never examined.
        for (ProductDetails.SubscriptionOfferDetails subscription : detailsList) {
            // Use the last pricing phase of the first offer, or its first for the free trial
            List<ProductDetails.PricingPhase> phases = subscription.getPricingPhases().getPricingPhaseList();

            // Index size - 1 selects the recurring phase that follows any introductory ones, and
            // index 0 the first, introductory one; an empty phase list makes get throw.
            ProductDetails.PricingPhase phase =  phases.get(freeTrialPeriod ? 0 : phases.size() - 1);

            if (phase == null) {
                Log.e(LOG_DOMAIN, String.format("Pricing phase not found for productId %s", productId));
                return null;
            }

            return phase;
        }

        return null;
    }

    /**
     * Returns the cached transaction for a token. On a miss it reloads owned purchases of both
     * types, blocking until both answer, and caches the PURCHASED ones as non-restored before
     * looking again. It returns null if the token is still unknown.
     */
    private Transaction GetTransaction(final String token) {
        if (!_pendingTransactions.containsKey(token)) {
            UpdateCachedPurchaseTokens(GetPurchasesListOfTypeAndUpdateDiskData(false), false);
        }
        return _pendingTransactions.get(token);
    }

    /**
     * Only the first product of a purchase becomes the transaction's product id, or empty if there
     * is none. Purchase time is divided from milliseconds into whole seconds, so 5500 ms becomes
     * 5. The pending flag is true only for PENDING purchases.
     */
    private Transaction PurchaseToTransaction(Purchase purchase, boolean isRestored) {
        String productId = purchase.getProducts().isEmpty() ?
                "" : purchase.getProducts().get(0);

        Transaction transaction = new Transaction(purchase.getPurchaseToken(),
                productId,
                purchase.getOriginalJson(),
                purchase.getSignature(),
                purchase.getOrderId(),
                purchase.getPurchaseTime() / 1000,
                -1.0,
                isRestored,
                purchase.getPurchaseState() == Purchase.PurchaseState.PENDING,
                purchase.isAcknowledged()
        );
        return transaction;
    }

    /**
     * Caches only PURCHASED purchases, replacing any entry with the same token; null and pending
     * entries are skipped, and a null or empty list does nothing.
     */
    private void UpdateCachedPurchaseTokens(final List<Purchase> purchases, boolean isRestored) {
        if (purchases == null || purchases.size() == 0) {
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                _pendingTransactions.put(purchase.getPurchaseToken(), PurchaseToTransaction(purchase, isRestored));
            }
        }
    }

    /**
     * Finishes non-consumables and subscriptions. The delegate hears completion on OK, or failure
     * with the numeric response code. The token is dropped from the cache either way, so a later
     * finishTransaction(token) misses the cache and triggers a purchase requery.
     */
    private void acknowledgePurchase(final String product, final String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        _billingService.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    _delegate.finishPurchaseComplete(product);
                } else {
                    _delegate.finishPurchaseFailed(product, "response code:" + billingResult.getResponseCode());
                }
                _pendingTransactions.remove(purchaseToken);
            }
        });
    }

    /**
     * Caches a transaction only if it is not awaiting payment and its token is not yet cached, so
     * the same purchase delivered twice keeps its first entry. The product is marked in local
     * history at the same time. Pending-payment transactions are not cached, although callers
     * still report them to the delegate.
     */
    private void addPendingTransaction(Transaction transaction) {
        if(!(transaction.isPendingPayment()) && !_pendingTransactions.containsKey(transaction.token())) {
            if (!_localHistoryItemsRetriever.isItemInHistory(transaction.productId())) {
                _localHistoryItemsRetriever.setItemInHistory(transaction.productId(), true);
            }
            _pendingTransactions.put(transaction.token(), transaction);
        }
    }

    /**
     * Marks every product of each PURCHASED purchase in local history and leaves pending ones out.
     * Unlike PurchaseToTransaction, this covers all products of a multi-product purchase, not just
     * the first.
     */
    private void addPurchasesToLocalHistory(final List<Purchase> purchasesList) {
        for (Purchase purchase : purchasesList) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String productId : purchase.getProducts()) {
                    if (!_localHistoryItemsRetriever.isItemInHistory(productId)) {
                        _localHistoryItemsRetriever.setItemInHistory(productId, true);
                    }
                }
            }
        }
    }

    /**
     * A null array gives an empty list, and null elements are dropped while duplicates stay, so
     * {"a", null, "a"} becomes [a, a].
     */
    private List<String> asListSkipNulls(String[] array)
    {
        List<String> list = new LinkedList<>();

        if (array == null) {
            return list;
        }

        for (String elem : array) {
            if (elem != null) {
                list.add(elem);
            }
        }
        return list;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first: 0x3F gives "3F", and the byte
     * -1 is masked to 255 and gives "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Consumes a consumable purchase so it can be bought again. OK reports completion and any
     * other code, such as ITEM_NOT_OWNED, reports failure. The token returned by the callback is
     * removed from the cache in every case.
     */
    private void consumeProduct(final String sku, final String purchaseToken) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    _delegate.finishPurchaseComplete(sku);
                } else {
                    _delegate.finishPurchaseFailed(sku, "response code:" + billingResult.getResponseCode());
                }
                _pendingTransactions.remove(outToken);
            }
        };

        _billingService.consumeAsync(consumeParams, listener);
    }

    /**
     * Maps a response code to a message, and unlisted codes give an empty string. isInApp only
     * changes the ITEM_ALREADY_OWNED text. processPurchaseFailure passes isConsumable here, so a
     * consumable gets the pending-purchase text while non-consumables and subscriptions get
     * "already owned".
     */
    private String errorMessageForPurchaseFailure(int responseCode, boolean isInApp) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                return "An error has occurred";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Requested product is not available for purchase";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    return isInApp ? "A purchase is already pending for this product" : "Product is already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Product is not owned";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Service is currently unavailable";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "A timeout has occurred";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User has cancelled";
            default:
                return "";
        }
    }

    /**
     * isConsume selects consume for consumables and acknowledge for non-consumables and
     * subscriptions. The work is wrapped in a runnable given to executeServiceRequest in both
     * argument positions, as performPurchase and registerProducts also do.
     */
    private void finishTransaction(final String sku, final String purchaseToken, boolean isConsume) {
        Runnable runnable;
        if (isConsume) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    consumeProduct(sku, purchaseToken);
                }
            };
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    acknowledgePurchase(sku, purchaseToken);
                }
            };
        }

        _billingService.executeServiceRequest(runnable, runnable);
    }

    /**
     * Returns the one-time offer of a product, or null, with a log entry, if its details are not
     * loaded or it has no one-time offer, as with a subscription.
     */
    private ProductDetails.OneTimePurchaseOfferDetails getOneTimePurchaseDetails(final String productId) {
        ProductDetails productDetails = getProductDetails(productId);

        if (productDetails == null) {
            return null;
        }

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

        if (offerDetails == null) {
            Log.e(LOG_DOMAIN, String.format("product details not found for productId %s", productId));
            return null;
        }

        return offerDetails;
    }

    /**
     * Looks the id up in BillingService's product map, so any id without loaded details yields
     * null and a log entry.
     */
    private ProductDetails getProductDetails(final String productId) {
        ProductDetails productDetails = _billingService.GetProducts().get(productId);

        if (productDetails == null) {
            Log.e(LOG_DOMAIN, String.format("Product details not found for productId %s", productId));
            return null;
        }

        return productDetails;
    }

    /**
     * If the first id's index in the group is greater than the second's, the downgrade mode is
     * used; otherwise, equal indexes included, the upgrade mode is used.
     * performSubscriptionPurchase passes the product being bought first and the owned one second.
     * So buying index 2 while owning index 0 selects the downgrade mode, and buying index 0 while
     * owning index 2 selects the upgrade mode. Requires _subscriptionGrouping to be set.
     */
    private int getSubscriptionProrationMode(final String currentProductId, final String newProductId, final int subscriptionGroupIndex) {
        int currentIndex = this._subscriptionGrouping.getIndexInGroupForSubscriptionProductId(currentProductId, subscriptionGroupIndex);
        int newIndex = this._subscriptionGrouping.getIndexInGroupForSubscriptionProductId(newProductId, subscriptionGroupIndex);

        if (currentIndex > newIndex) {
            return subscriptionToBillingFlowParamsProrationMode(_downgradeProrationMode);
        }
        return subscriptionToBillingFlowParamsProrationMode(_upgradeProrationMode);
    }

    private boolean isConsumable(final String productId) {
        return _consumableIds != null && _consumableIds.contains(productId);
    }

    /**
     * Consumables and non-consumables both count as in-app. An id in none of the three sets is
     * classified as no type, and finishTransaction reports it as not found.
     */
    private boolean isInApp(final String productId) {
        return isConsumable(productId) || isNonConsumable(productId);
    }

    private boolean isNonConsumable(final String productId) {
        return _nonConsumableIds != null && _nonConsumableIds.contains(productId);
    }

    private boolean isSubscription(final String productId) {
        return _subscriptionsIds != null && _subscriptionsIds.contains(productId);
    }

    /**
     * Sets the account id, launches the flow, and on a non-OK launch reports the failure through
     * processPurchaseFailure. An OK launch reports nothing here; the purchase result comes later
     * through onPurchasesUpdated.
     */
    private void launchBillingFlow(Activity activity, BillingFlowParams.Builder builder, final String productId, final String accountId, boolean encrypt) {
        // With encrypt set, the account ID is sent as a hex-encoded SHA-256 hash; otherwise it is sent as given
        if (accountId != null && !accountId.isEmpty()) {
            if (encrypt) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    // SHA-256 yields 32 bytes, so the account id sent is 64 hex characters.
                    byte[] hash = digest.digest(accountId.getBytes());

                    if (hash != null && hash.length > 0) {
                        String encodedHash = bytesToHex(hash);
                        builder.setObfuscatedAccountId(encodedHash);
                    }
                } catch (Exception e) {
                    // If hashing throws, the error is logged and the flow still launches, with no
                    // account id set.
                    Log.e(LOG_DOMAIN, "Error creating account Id hash: " + e.getMessage());
                }
            }
            else {
                builder.setObfuscatedAccountId(accountId);
            }
        }
        BillingResult billingResult = _billingService.launchBillingFlow(activity, builder.build());
        // A failed launch is reported only while _currentPurchaseProductId is still set, and
        // clearing it first stops a second report for the same product.
        if (billingResult.getResponseCode() != BillingResponseCode.OK && !_currentPurchaseProductId.equals("")) {
            _currentPurchaseProductId = "";
            processPurchaseFailure(productId, billingResult.getResponseCode());
        }
    }

    /**
     * Finds an owned subscription in the same group as productId and, if there is one, makes this
     * purchase replace it using that purchase's token and the computed proration mode, then
     * launches the flow. The owned list is used even when the query's response code is not OK. For
     * a productId in no group (index -1), no query runs and the flow is launched at once.
     */
    private void performSubscriptionPurchase(Activity activity, BillingFlowParams.Builder inAppPurchaseBuilder, final String productId, final String accountId, boolean encrypt) {
        final int subscriptionGroup = this._subscriptionGrouping.getSubscriptionGroupIndexForProductId(productId);

        if (subscriptionGroup != -1) {
            queryPurchasesListOfType(ProductType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    for (Purchase sub : list) {
                        for (String sub_id : sub.getProducts()) {
                            int localSubscriptionGroup = _subscriptionGrouping.getSubscriptionGroupIndexForProductId(sub_id);

                            if (localSubscriptionGroup == subscriptionGroup) {
                                int prorationMode = getSubscriptionProrationMode(productId, sub_id, subscriptionGroup);

                                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldPurchaseToken(sub.getPurchaseToken())
                                                .setReplaceProrationMode(prorationMode)
                                                .build();

                                inAppPurchaseBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                                // The break ends only the scan of this purchase's products; later
                                // owned purchases are still checked.
                                break;
                            }
                        }
                    }

                    launchBillingFlow(activity, inAppPurchaseBuilder, productId, accountId, encrypt);
                }
            });
        } else {
            launchBillingFlow(activity, inAppPurchaseBuilder, productId, accountId, encrypt);
        }
    }

    /**
     * ITEM_ALREADY_OWNED also starts an asynchronous query of the product's type. When a purchase
     * containing the product is found, it is cached and reported complete so the caller can finish
     * it. purchaseFailed is reported in every case, right after that query is issued rather than
     * after its answer.
     */
    private void processPurchaseFailure(final String productId, int responseCode) {
        if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Look up the existing purchase of this product and report it as complete
            String type = null;

            if (isInApp(productId)) {
                type = ProductType.INAPP;
            } else if (isSubscription(productId)) {
                type = ProductType.SUBS;
            }

            // type stays null when the id is registered under no type, and the query is still
            // issued with that null type.
            queryPurchasesListOfType(type, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            // The first purchase containing the product is used. It is reported
                            // even if awaiting payment, but addPendingTransaction caches it only
                            // when its payment is not pending.
                            if (purchase.getProducts().contains(productId)) {
                                Transaction transaction = PurchaseToTransaction(purchase, false);
                                addPendingTransaction(transaction);
                                _delegate.purchaseComplete(transaction);
                                break;
                            }
                        }
                    }
                }
            });
        }

        _delegate.purchaseFailed(productId, responseCode, errorMessageForPurchaseFailure(responseCode, isConsumable(productId)));
    }

    private void queryPurchasesListOfType(String type, PurchasesResponseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build();

        _billingService.queryPurchasesAsync(params, listener);
    }

    /**
     * Translates the provider's enum into Play Billing proration constants, and any value not
     * listed maps to the unknown-policy constant.
     */
    private int subscriptionToBillingFlowParamsProrationMode(SubscriptionProrationMode prorationMode) {
        switch (prorationMode) {
            case ImmediateWithTimeProration:
                return BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
            case ImmediateAndChargeProratedPrice:
                return BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
            case ImmediateWithoutProration:
                return BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION;
            case Deferred:
                return BillingFlowParams.ProrationMode.DEFERRED;

            default:
                return BillingFlowParams.ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;
        }
    }

    /**
     * Validates the transaction, then routes it by registered type: non-consumables and
     * subscriptions are acknowledged and consumables are consumed. Every validation failure, and
     * an id of no registered type, goes to finishPurchaseFailed, with an empty product id when
     * none is known. An id registered as both consumable and non-consumable is acknowledged,
     * because that check comes first.
     */
    @Override
    public void finishTransaction(Transaction transaction) {
        if (transaction == null) {
            _delegate.finishPurchaseFailed("", "transaction must not be null");
            return;
        }

        String productId = transaction.productId();

        if (productId == null || productId.isEmpty()) {
            _delegate.finishPurchaseFailed("", "productId must not be null or empty");
            return;
        }

        String token = transaction.token();

        if (token == null || token.length() == 0) {
            _delegate.finishPurchaseFailed(productId, "token must not be null or empty");
            return;
        }

        if (isNonConsumable(productId) ||
                isSubscription(productId)) {
            finishTransaction(productId, token, false);
            return;
        }

        if (isConsumable(productId)) {
            finishTransaction(productId, token, true);
            return;
        }

        _delegate.finishPurchaseFailed(productId, "product type not found");
    }

    /**
     * Resolves the token through GetTransaction, which may block on a purchase requery, then
     * finishes the transaction through the Transaction overload.
     */
    @Override
    public void finishTransaction(String token) {
        if (token == null || token.length() == 0) {
            _delegate.finishPurchaseFailed("", "token must not be null or empty");
            return;
        }

        Transaction transaction = GetTransaction(token);
        if (transaction == null) {
            _delegate.finishPurchaseFailed("", "transaction not found");
            return;
        }

        finishTransaction(transaction);
    }

    /**
     * Inside a service request, owned purchases of both types are loaded with blocking waits.
     * INAPP purchase history is then queried with a HistoryListener whose final step is
     * ForceUpdateLastStep. That step reports the purchases captured before the history query.
     */
    @Override
    public void forceUpdate() {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                final List<Purchase> purchasesList = GetPurchasesListOfTypeAndUpdateDiskData(true);

                HistoryListener listener = new HistoryListener(new ForceUpdateLastStep(purchasesList), _localHistoryItemsRetriever, _billingService);

                _billingService.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(ProductType.INAPP)
                        .build(), listener);
            }
        };

        _billingService.executeServiceRequest(query, null);
    }

    /**
     * Subscriptions read the phase from GetSubscriptionPricingPhase. Every other id, registered or
     * not, reads the one-time offer, and missing data gives an empty string.
     */
    @Override
    public String getCurrencyCode(String productId) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_DOMAIN, "Empty product Id");
            return "";
        }

        if (isSubscription(productId)) {
            ProductDetails.PricingPhase pricingPhase = GetSubscriptionPricingPhase(productId, false);

            return pricingPhase != null ?
                    pricingPhase.getPriceCurrencyCode() :
                    "";
        } else {
            ProductDetails.OneTimePurchaseOfferDetails details = getOneTimePurchaseDetails(productId);

            return details != null ?
                    details.getPriceCurrencyCode() :
                    "";
        }
    }

    /**
     * Converts micros to units, so 1990000 micros gives 1.99. An empty id or missing details give
     * -1.0, which stays distinct from a real zero price.
     */
    @Override
    public double getPrice(String productId) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_DOMAIN, "Empty product Id");
            return -1.0f;
        }

        if (isSubscription(productId)) {
            ProductDetails.PricingPhase pricingPhase = GetSubscriptionPricingPhase(productId, false);

            return pricingPhase != null ?
                    pricingPhase.getPriceAmountMicros() / MICRO_UNITS_COEFF :
                    -1.0f;
        } else {
            ProductDetails.OneTimePurchaseOfferDetails details = getOneTimePurchaseDetails(productId);

            return details != null ?
                    details.getPriceAmountMicros() / MICRO_UNITS_COEFF :
                    -1.0f;
        }
    }

    /**
     * Returns the store-formatted price text, using the same lookup and empty-string fallback as
     * getCurrencyCode.
     */
    @Override
    public String getPriceString(String productId) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_DOMAIN, "Empty product Id");
            return "";
        }

        if (isSubscription(productId)) {
            ProductDetails.PricingPhase pricingPhase = GetSubscriptionPricingPhase(productId, false);

            return pricingPhase != null ?
                    pricingPhase.getFormattedPrice() :
                    "";
        } else {
            ProductDetails.OneTimePurchaseOfferDetails details = getOneTimePurchaseDetails(productId);

            return details != null ?
                    details.getFormattedPrice() :
                    "";
        }
    }

    /**
     * Checks the first, introductory phase of the first offer. It returns true only when that
     * phase costs 0 micros and its formatted text equals FREE_TRIAL_PRICE_TAG ignoring case. So
     * "FREE" matches, but other text such as "0.00" does not.
     */
    public boolean hasSubscriptionFreeTrialPeriod(String productId) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_DOMAIN, "Empty product Id");
            return false;
        }

        if (!isSubscription(productId)) {
            return false;
        }

        ProductDetails.PricingPhase pricingPhase = GetSubscriptionPricingPhase(productId, true);

        return pricingPhase != null && pricingPhase.getPriceAmountMicros() == 0 && pricingPhase.getFormattedPrice().equalsIgnoreCase(FREE_TRIAL_PRICE_TAG);
    }

    @Override
    public boolean isAppReceiptDataEmpty() {
        return _localHistoryItemsRetriever.isHistoryEmpty();
    }

    /**
     * Reads local history, which purchase queries and addPendingTransaction fill, so no store
     * request is made here.
     */
    @Override
    public boolean isProductInHistory(String productId) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_DOMAIN, "Empty product Id");
            return false;
        }

        return _localHistoryItemsRetriever.isItemInHistory(productId);
    }

    /**
     * Captures and clears the in-progress product id first, so the cancel and failure reports
     * below can still name it. On OK, each purchase becomes a non-restored transaction and is
     * reported complete, pending-payment ones included, with their pending flag set. An OK result
     * with a null list reports nothing. USER_CANCELED reports a cancel, and every other code goes
     * to processPurchaseFailure.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        boolean success = (billingResult.getResponseCode() == BillingResponseCode.OK);
        final String productId = _currentPurchaseProductId;

        _currentPurchaseProductId = "";


        final List<Transaction> transactions = new LinkedList<>();

        if (success && purchases != null) {
            for (final Purchase purchase : purchases) {

                transactions.add(PurchaseToTransaction(purchase, false));
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            _delegate.purchaseCancelled(productId);
        } else {
            processPurchaseFailure(productId, billingResult.getResponseCode());
        }

        if (transactions.size() > 0) {
            for (Transaction transaction : transactions) {
                addPendingTransaction(transaction);
                _delegate.purchaseComplete(transaction);
            }
        }
    }

    /**
     * Returns Invalid for an empty id or when no product details are loaded at all, and Unknown
     * when this id's details are absent. It returns OK once the purchase request is handed to
     * BillingService; the actual outcome arrives later through the delegate.
     */
    @Override
    public PurchaseRequestResult performPurchase(Activity activity, final String productId, final String accountId, final boolean encrypt) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_DOMAIN, "Empty product Id");
            return PurchaseRequestResult.Invalid;
        }

        if (_billingService.GetProducts().isEmpty()) {
            Log.e(LOG_DOMAIN, "No products have been found");
            return PurchaseRequestResult.Invalid;
        }

        final ProductDetails productDetails = _billingService.GetProducts().get(productId);

        if (productDetails == null) {
            return PurchaseRequestResult.Unknown;
        }

        final GoogleProvider self = this;

        Runnable purchase = new Runnable() {
            @Override
            public void run() {
                // Set when the request actually runs, so onPurchasesUpdated and launchBillingFlow
                // attribute their results to this product.
                self._currentPurchaseProductId = productId;

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new LinkedList<>();
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();

                productBuilder.setProductDetails(productDetails);

                List<ProductDetails.SubscriptionOfferDetails> subscriptions = productDetails.getSubscriptionOfferDetails();
                // The group-aware path needs both a subscription grouping and a registered
                // subscription id. Otherwise the plain path launches with no offer token set.
                if (_subscriptionGrouping != null && isSubscription(productId)) {
                    if (subscriptions != null && !subscriptions.isEmpty()) {
                        // Uses the first offer's token, the same offer whose phases the price
                        // getters read.
                        productBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }
                    productDetailsParamsList.add(productBuilder.build());

                    builder.setProductDetailsParamsList(productDetailsParamsList);
                    performSubscriptionPurchase(activity, builder, productId, accountId, encrypt);
                } else {
                    productDetailsParamsList.add(productBuilder.build());

                    builder.setProductDetailsParamsList(productDetailsParamsList);

                    launchBillingFlow(activity, builder, productId, accountId, encrypt);
                }
            }
        };

        _billingService.executeServiceRequest(purchase, purchase);
        return PurchaseRequestResult.OK;
    }

    /**
     * Replaces all three id sets; a call with every list empty is logged but still clears them.
     * Inside a service request, owned purchases are then loaded into local history and INAPP
     * purchase history is queried. The final step requests product details for the in-app ids. It
     * always returns true, and results arrive later.
     */
    @Override
    public boolean registerProducts(String[] nonConsumableIds, String[] consumableIds, String[] subscriptionsIds) {
        if ((nonConsumableIds == null || nonConsumableIds.length == 0) &&
                (consumableIds == null || consumableIds.length == 0) &&
                (subscriptionsIds == null || subscriptionsIds.length == 0)) {
            Log.e(LOG_DOMAIN, "Empty product Id lists");
        }

        _nonConsumableIds.clear();
        _nonConsumableIds.addAll(asListSkipNulls(nonConsumableIds));

        _consumableIds.clear();
        _consumableIds.addAll(asListSkipNulls(consumableIds));

        _subscriptionsIds.clear();
        _subscriptionsIds.addAll(asListSkipNulls(subscriptionsIds));

        List<String> inApps = new LinkedList<>();
        inApps.addAll(asListSkipNulls((nonConsumableIds)));
        inApps.addAll(asListSkipNulls(consumableIds));

        final List<String> finalInApps = inApps;
        // Subscription ids go to ProductListener through the final step, while only the in-app ids
        // are queried directly.
        final List<String> finalSubscriptions = asListSkipNulls(subscriptionsIds);

        Runnable finalSteps = new RegisterProductsLastSteps(finalInApps, finalSubscriptions);

        final GoogleProvider self = this;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GetPurchasesListOfTypeAndUpdateDiskData(false);

                HistoryListener listener = new HistoryListener(finalSteps, self._localHistoryItemsRetriever, self._billingService);

                self._billingService.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(ProductType.INAPP)
                        .build(), listener);
            }
        };
        _billingService.executeServiceRequest(runnable, runnable);
        return true;
    }

    @Override
    public void registerSubscriptionGroups(SubscriptionGrouping sub_groups) {
        this._subscriptionGrouping = sub_groups;
    }

    @Override
    public void restorePurchases() {
        // Restoring purchases is not supported by this provider
        _delegate.restorePurchasesFailed("Not supported operation");
    }

    @Override
    public void setSubscriptionProrationModes(SubscriptionProrationMode upgradeMode, SubscriptionProrationMode downgradeMode) {
        _upgradeProrationMode = upgradeMode;
        _downgradeProrationMode = downgradeMode;
    }

    /**
     * Final step of forceUpdate: reports each PURCHASED purchase as complete, skipping ones with
     * no product id. Non-consumables and subscriptions that are already acknowledged are also
     * skipped, so they are not offered for finishing again. Consumables are reported whether
     * acknowledged or not, and each reported transaction is cached first.
     */
    private class ForceUpdateLastStep implements Runnable {

        private List<Purchase> purchases;

        ForceUpdateLastStep(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        @Override
        public void run() {
            for (final Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Transaction transaction = PurchaseToTransaction(purchase, false);

                    String productId = transaction.productId();

                    if (productId == null || productId.length() == 0) {
                        Log.e(LOG_DOMAIN, "Empty product Id");
                        continue;
                    }

                    if (isNonConsumable(productId) || isSubscription(productId)) {
                        if (transaction.isAcknowledged()) {
                            continue;
                        }
                    }

                    addPendingTransaction(transaction);
                    _delegate.purchaseComplete(transaction);
                }
            }
        }
    };

    /**
     * Final step of registerProducts' history query. It starts the INAPP product details query and
     * gives ProductListener the subscription ids together with BillingService and the delegate.
     */
    private class RegisterProductsLastSteps implements Runnable {
        private List<String> inAppsIds;
        private List<String> subscriptionIds;

        public RegisterProductsLastSteps(List<String> inApps, List<String> subscriptions) {
            this.inAppsIds = inApps;
            this.subscriptionIds = subscriptions;
        }

        @Override
        public void run() {
            ProductListener productListener = new ProductListener(subscriptionIds, _billingService, _delegate);
            _billingService.queryProductDetailsAsync(inAppsIds, ProductType.INAPP, productListener);
        }
    }
}
