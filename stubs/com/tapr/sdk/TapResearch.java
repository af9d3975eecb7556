/*
 * Stand-in for TapResearch, a survey service that is not rebuilt here. A placement is ready on
 * the main thread with its survey wall available, except for an empty identifier; nothing reaches
 * the network.
 */
package com.tapr.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapResearch {
    private static TapResearch instance;
    public final String apiToken;
    public RewardListener rewardListener;
    public String userIdentifier;

    private TapResearch(String apiToken) {
        this.apiToken = apiToken;
    }

    public static void configure(String apiToken, Activity activity) {
        instance = new TapResearch(apiToken);
    }

    public static TapResearch getInstance() {
        return instance;
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void initPlacement(String identifier, PlacementListener listener) {
        answer(() -> listener.onPlacementReady(new TRPlacement(identifier)));
    }

    public void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public void setUniqueUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
