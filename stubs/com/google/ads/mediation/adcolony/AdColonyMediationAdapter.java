/*
 * Stand-in for AdMob's AdColony mediation adapter (see MobileAds): it holds the AdColony options
 * that AdMob's AdColony requests use.
 */
package com.google.ads.mediation.adcolony;

import com.adcolony.sdk.AdColonyAppOptions;

public class AdColonyMediationAdapter {
    private static final AdColonyAppOptions appOptions = new AdColonyAppOptions();

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }
}
