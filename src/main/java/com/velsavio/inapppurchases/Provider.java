/*
 * A store that InAppPurchases forwards every call to: GoogleProvider, AmazonProvider or, until one
 * is registered, StubProvider. Results that take time come back through a ProviderDelegate.
 */
package com.velsavio.inapppurchases;

import android.app.Activity;

public interface Provider
{
    /** What performPurchase says of a request: sent (OK), or refused before reaching the store. */
    enum PurchaseRequestResult
    {
        OK,
        Invalid,
        Unknown,
        NotAllowed
    }

    /** How a subscription that replaces another in its group is charged. */
    enum SubscriptionProrationMode
    {
        ImmediateWithTimeProration,
        ImmediateAndChargeProratedPrice,
        ImmediateWithoutProration,
        Deferred
    }

    void finishTransaction(Transaction transaction);

    void finishTransaction(String productToken);

    void forceUpdate();

    String getCurrencyCode(String productId);

    double getPrice(String productId);

    String getPriceString(String productId);

    boolean isAppReceiptDataEmpty();

    boolean isProductInHistory(String productId);

    PurchaseRequestResult performPurchase(Activity activity, String productId, String productDeveloperPayload, boolean updateOffer);

    boolean registerProducts(String[] consumables, String[] nonConsumables, String[] subscriptions);

    void registerSubscriptionGroups(SubscriptionGrouping subscriptionGrouping);

    void restorePurchases();

    void setSubscriptionProrationModes(SubscriptionProrationMode upgradeMode, SubscriptionProrationMode downgradeMode);
}
