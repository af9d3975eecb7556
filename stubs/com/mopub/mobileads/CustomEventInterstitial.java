/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): a mediated network's interstitial.
 */
package com.mopub.mobileads;

public abstract class CustomEventInterstitial {
}
