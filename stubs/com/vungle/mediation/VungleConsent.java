/*
 * Stand-in for AdMob's Vungle mediation adapter (see Vungle): GDPR consent with the version of
 * the consent message that the player saw.
 */
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static void updateConsentStatus(Vungle.Consent status, String messageVersion) {
        Vungle.consentStatus = status;
        Vungle.consentMessageVersion = messageVersion;
    }

    public static String getCurrentVungleConsentMessageVersion() {
        return Vungle.consentMessageVersion == null ? "" : Vungle.consentMessageVersion;
    }
}
