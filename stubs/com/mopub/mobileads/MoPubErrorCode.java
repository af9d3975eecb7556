/*
 * Stand-in for MoPub (see com.mopub.common.MoPub).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID, VIDEO_NOT_AVAILABLE
}
