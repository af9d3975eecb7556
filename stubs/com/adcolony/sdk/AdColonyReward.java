/*
 * Stand-in for AdColony (see AdColony): what a rewarded zone gives.
 */
package com.adcolony.sdk;

public class AdColonyReward {
    private final String zoneId;
    private final String name;
    private final int amount;

    AdColonyReward(String zoneId, String name, int amount) {
        this.zoneId = zoneId;
        this.name = name;
        this.amount = amount;
    }

    public String getZoneID() {
        return zoneId;
    }

    public String getRewardName() {
        return name;
    }

    public int getRewardAmount() {
        return amount;
    }
}
