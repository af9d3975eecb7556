/*
 * A mediated network that AdMobWrapper hands the player's privacy choices on to.
 */
package com.velsavio.ads.admob.extras;

public interface IAdMobDataProtectionExtra
{
    void forwardCCPA(boolean userConsent);

    void forwardGDPR(boolean userConsent);

    void forwardNoDataProtection();
}
