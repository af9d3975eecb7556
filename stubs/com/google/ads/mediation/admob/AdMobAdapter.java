/*
 * Stand-in for the AdMob mediation adapter (see MobileAds): the key for AdMob's own request
 * extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
