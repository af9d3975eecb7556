/*
 * Stand-in for Tapjoy (see Tapjoy): the privacy settings it keeps.
 */
package com.tapjoy;

public class TJPrivacyPolicy {
    public boolean subjectToGDPR;
    public String userConsent;
    public String usPrivacy;

    public void setSubjectToGDPR(boolean subject) {
        subjectToGDPR = subject;
    }

    public void setUserConsent(String consent) {
        userConsent = consent;
    }

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }
}
