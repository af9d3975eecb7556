/*
 * Fallback Provider that does nothing except log a warning on every call and return neutral
 * values: empty strings, -1.0, false or NotAllowed. No purchasing service is contacted and no
 * callbacks ever follow.
 */
package com.velsavio.inapppurchases.providers;

import android.app.Activity;
import android.util.Log;

import com.velsavio.inapppurchases.Provider;
import com.velsavio.inapppurchases.SubscriptionGrouping;
import com.velsavio.inapppurchases.Transaction;

public class StubProvider implements Provider {

    /**
     * Called by every method, so each call on this provider logs one warning.
     */
    private void logStubMessage() {
        Log.w("StubProvider", "This provider is a stub, please register a provider");
    }

    @Override
    public void finishTransaction(Transaction transaction) {
        logStubMessage();
    }

    @Override
    public void finishTransaction(String productToken) {
        logStubMessage();
    }

    @Override
    public void forceUpdate() {
        logStubMessage();
    }

    @Override
    public String getCurrencyCode(String productId) {
        logStubMessage();
        return "";
    }

    @Override
    public double getPrice(String productId) {
        logStubMessage();
        // -1.0 stands for no price available.
        return -1.0;
    }

    @Override
    public String getPriceString(String productId) {
        logStubMessage();
        return "";
    }

    @Override
    public boolean isAppReceiptDataEmpty() {
        logStubMessage();
        // Returns false, as the Amazon provider also does.
        return false;
    }

    @Override
    public boolean isProductInHistory(String productId) {
        logStubMessage();
        return false;
    }

    @Override
    public PurchaseRequestResult performPurchase(Activity activity, String productId, String productDeveloperPayload, boolean updateOffer) {
        logStubMessage();
        // NotAllowed tells the caller the purchase was refused, rather than reporting a request as
        // sent.
        return PurchaseRequestResult.NotAllowed;
    }

    @Override
    public boolean registerProducts(String[] consumables, String[] nonConsumables, String[] subscriptions) {
        logStubMessage();
        // False tells the caller that no registration started.
        return false;
    }

    @Override
    public void registerSubscriptionGroups(SubscriptionGrouping subscriptionGrouping) {
        logStubMessage();
    }

    @Override
    public void restorePurchases() {
        logStubMessage();
    }

    @Override
    public void setSubscriptionProrationModes(SubscriptionProrationMode consumableProrationMode, SubscriptionProrationMode nonConsumableProrationMode) {
        logStubMessage();
    }
}
