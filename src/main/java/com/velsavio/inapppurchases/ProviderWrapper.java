/*
 * A store behind MCInAppPurchases (GoogleWrapper or AmazonWrapper); results go back through
 * MCInAppPurchases' signal methods.
 */
package com.velsavio.inapppurchases;

import java.util.List;

public interface ProviderWrapper
{
    void register(List<String> productList, List<String> subscriptionList);

    void requestPendingPurchases();

    void requestPurchase(String itemSku, boolean variablePrice, boolean consumable);

    void restorePurchases();

    void finishPurchase(String itemSku);
}
