/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): what a rewarded-video request carries.
 */
package com.mopub.mobileads;

import android.location.Location;

public class MoPubRewardedVideoManager {
    public static class RequestParameters {
        public final String keywords;
        public final String customerId;

        public RequestParameters(String keywords, String userDataKeywords, Location location, String customerId) {
            this.keywords = keywords;
            this.customerId = customerId;
        }
    }
}
