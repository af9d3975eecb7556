/* Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the Play store is not rebuilt here; see BillingClient). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
