package com.velsavio.ads.admost;

/**
 * The setters only store values, and init always returns true after taking the class lock.
 */
public class AdMostWrapper {

    private final static String TAG = "MCAds - AdMost";
    private static boolean s_initSuccessful;
    private static boolean s_hasRunInitializationOnce;
    private static String s_userId;
    private static boolean s_userConsent;
    private static boolean s_setUserIdAfterInitialization;
    private static boolean s_setUserConsentAtInitialization;

    public static boolean isInitialized() {
        return s_initSuccessful;
    }

    public static void setUserId(String userId) {
        s_userId = userId;
    }

    public static void setUserTargetedAdsConsent(boolean userConsent) {
        s_userConsent = userConsent;
    }

    public static boolean init(String adSystemIdentifier) {
        synchronized (AdMostWrapper.class) {
        }

        return true;
    }

    public static native void onSDKInitialized();
}
