/* Stand-in for the AppsFlyer ad revenue SDK's MediationNetwork (see AppsFlyerAdRevenue). */
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    applovinmax,
    ironsource,
    customMediation,
    appodeal
}
