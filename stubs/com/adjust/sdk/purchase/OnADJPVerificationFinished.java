/* Stand-in for the Adjust purchase SDK's OnADJPVerificationFinished (see AdjustPurchase). */
package com.adjust.sdk.purchase;

public interface OnADJPVerificationFinished {
    void onVerificationFinished(ADJPVerificationInfo info);
}
