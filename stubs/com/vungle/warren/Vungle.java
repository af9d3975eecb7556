/*
 * Stand-in for Vungle, an ad network that is not rebuilt here: it keeps the privacy status it is
 * given.
 */
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public static Consent ccpaStatus;
    public static Consent consentStatus;
    public static String consentMessageVersion;

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }
}
