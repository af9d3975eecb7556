/*
 * A mediated network that AdMobWrapper starts once Google Mobile Ads has started, with the
 * player's consent as it stands then.
 */
package com.velsavio.ads.admob.extras;

public interface IAdMobInitializationExtra
{
    void initialize(boolean hasGivenConsent, boolean personalizedAds);
}
