/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): rewarded videos by ad unit. Showing one
 * reports it started, its reward of one "reward" and its closing, as a player who watched it.
 */
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters parameters, MediationSettings... settings) {
        MoPub.answer(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
                return;
            }
            loaded.add(adUnitId);
            listener.onRewardedVideoLoadSuccess(adUnitId);
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId, String customData) {
        // A unit that never loaded still plays and pays here, whereas MoPub reports a playback
        // error instead.
        loaded.remove(adUnitId);
        MoPub.answer(() -> {
            listener.onRewardedVideoStarted(adUnitId);
            // The reward is fixed at one "reward", and customData and the request parameters are
            // ignored.
            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("reward", 1));
            listener.onRewardedVideoClosed(adUnitId);
        });
    }
}
