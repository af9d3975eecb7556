/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): it keeps the player's consent.
 */
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public Boolean consent;

    public void grantConsent() {
        consent = true;
    }

    public void revokeConsent() {
        consent = false;
    }
}
