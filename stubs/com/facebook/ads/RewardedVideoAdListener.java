/*
 * Stand-in for Facebook Audience Network (see AudienceNetworkAds).
 */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
