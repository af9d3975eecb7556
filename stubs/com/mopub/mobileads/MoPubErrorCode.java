/*
 * Stand-in for MoPub (see com.mopub.common.MoPub).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID(1), VIDEO_NOT_AVAILABLE(2);

    private final int code;

    MoPubErrorCode(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
