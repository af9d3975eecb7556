/*
 * Stand-in for TapResearch (see TapResearch).
 */
package com.tapr.sdk;

public interface RewardListener {
    void onDidReceiveReward(TRReward reward);
}
