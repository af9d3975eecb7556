/*
 * Receives the purchase history and marks every product in it in local history, then runs the
 * final step of the request that asked for it, whatever the response. The billing service is
 * taken for the callers' sake; history needs nothing more from it.
 */
package com.velsavio.inapppurchases.providers.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

public class HistoryListener implements PurchaseHistoryResponseListener {

    private Runnable _finalStep;
    private LocalHistoryItemsRetriever _localHistoryItemsRetriever;

    public HistoryListener(Runnable finalStep, LocalHistoryItemsRetriever localHistoryItemsRetriever, BillingService billingService) {
        _finalStep = finalStep;
        _localHistoryItemsRetriever = localHistoryItemsRetriever;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null) {
            for (PurchaseHistoryRecord record : records) {
                for (String productId : record.getProducts()) {
                    _localHistoryItemsRetriever.setItemInHistory(productId, true);
                }
            }
        }

        _finalStep.run();
    }
}
