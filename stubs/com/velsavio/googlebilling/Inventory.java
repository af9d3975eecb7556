/* Stand-in for the googlebilling Inventory (see IabHelper): what one inventory query found. */
package com.velsavio.googlebilling;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    final List<Purchase> purchases = new ArrayList<>();
    final List<Purchase> history = new ArrayList<>();
    final List<SkuDetails> skuDetails = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        return purchases;
    }

    public Purchase getPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public List<SkuDetails> getAllSkuDetails() {
        return skuDetails;
    }

    public List<Purchase> getAllPurchasesHistory() {
        return history;
    }
}
