/* Stand-in for the googlebilling SkuDetails (see IabHelper): a catalog product's type and price. */
package com.velsavio.googlebilling;

import com.android.billingclient.api.ProductDetails;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * Built from a Play Billing ProductDetails, unlike the real class, which parses the store's
     * SKU JSON; subscription prices come from the first offer's first pricing phase.
     */
    SkuDetails(ProductDetails details) {
        sku = details.getProductId();
        type = details.getProductType();
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            price = oneTime.getFormattedPrice();
            priceAmountMicros = oneTime.getPriceAmountMicros();
            priceCurrencyCode = oneTime.getPriceCurrencyCode();
        } else {
            ProductDetails.PricingPhase phase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
            price = phase.getFormattedPrice();
            priceAmountMicros = phase.getPriceAmountMicros();
            priceCurrencyCode = phase.getPriceCurrencyCode();
        }
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
