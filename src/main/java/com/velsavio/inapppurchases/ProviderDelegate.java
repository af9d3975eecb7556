/*
 * Receives the results of a Provider's requests; MCInAppPurchasesNativeBridge hands them to the
 * engine. Flat lists are product ids joined with "|".
 */
package com.velsavio.inapppurchases;

public interface ProviderDelegate
{
    void finishPurchaseComplete(String productId);

    void finishPurchaseFailed(String productId, String error);

    void purchaseCancelled(String productId);

    void purchaseComplete(Transaction transaction);

    void purchaseFailed(String productId, int errorCode, String errorMessage);

    void purchaseRestored(Transaction transaction);

    void registerProductsComplete(String registeredProductsFlatList);

    void registerProductsFailed(String invalidProductsFlatList);

    void restorePurchasesComplete();

    void restorePurchasesFailed(String error);
}
