/*
 * Stand-in for the Adjust purchase verification SDK. Verification is the Adjust server's work,
 * which is not rebuilt and never reached: a purchase is answered as not verified, and so is one
 * asked before init.
 */
package com.adjust.sdk.purchase;

public class AdjustPurchase {
    public static ADJPConfig config;

    public static void init(ADJPConfig adjpConfig) {
        config = adjpConfig;
    }

    public static void verifyPurchase(String itemSku, String itemToken, String developerPayload, OnADJPVerificationFinished listener) {
        String message = config == null ? "AdjustPurchase is not initialised" : "No verification server is reachable";
        listener.onVerificationFinished(new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateNotVerified, -1, message));
    }
}
