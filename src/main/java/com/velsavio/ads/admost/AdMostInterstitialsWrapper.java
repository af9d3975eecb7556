package com.velsavio.ads.admost;

/**
 * Every method ignores its argument. load and show always return true, and isReady always returns
 * false.
 */
public class AdMostInterstitialsWrapper {

    private final static String TAG = "MCAds - AdMost Int";

    public static boolean load(String adPlacementIdentifier) {
        boolean valid = true;

        return valid;
    }

    public static boolean isReady(String adPlacementIdentifier) {
        boolean valid = false;

        return valid;
    }

    public static boolean show(String adPlacementIdentifier) {
        boolean valid = true;

        return valid;
    }
}
