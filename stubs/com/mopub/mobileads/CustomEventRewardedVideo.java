/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): a mediated network's rewarded video.
 */
package com.mopub.mobileads;

public abstract class CustomEventRewardedVideo {
}
