/*
 * Stand-in for Google Mobile Ads (see MobileAds): the stand-in's ads come from AdMob itself.
 */
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }
}
