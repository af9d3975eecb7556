/*
 * Stand-in for Facebook Audience Network (see AudienceNetworkAds): who a rewarded video rewards,
 * and with what.
 */
package com.facebook.ads;

public class RewardData {
    public final String userId;
    public final String currency;

    public RewardData(String userId, String currency) {
        this.userId = userId;
        this.currency = currency;
    }
}
