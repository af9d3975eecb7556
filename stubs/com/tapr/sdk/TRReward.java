/*
 * Stand-in for TapResearch (see TapResearch): what a finished survey earns.
 */
package com.tapr.sdk;

public class TRReward {
    private final String placementIdentifier;
    private final String currencyName;
    private final int rewardAmount;

    public TRReward(String placementIdentifier, String currencyName, int rewardAmount) {
        this.placementIdentifier = placementIdentifier;
        this.currencyName = currencyName;
        this.rewardAmount = rewardAmount;
    }

    public String getPlacementIdentifier() {
        return placementIdentifier;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
