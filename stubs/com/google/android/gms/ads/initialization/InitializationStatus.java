/*
 * Stand-in for Google Mobile Ads (see MobileAds): the status that start-up answers with.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
