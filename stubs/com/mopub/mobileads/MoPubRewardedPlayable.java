/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): a rewarded ad from MoPub itself.
 */
package com.mopub.mobileads;

public class MoPubRewardedPlayable {
}
