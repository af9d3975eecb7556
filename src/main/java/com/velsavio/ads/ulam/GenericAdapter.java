/*
 * The base of the ulam adapters: each adapter reports what its network does through these static
 * callbacks, which go to the engine with the placement id and the network's name.
 */
package com.velsavio.ads.ulam;

/**
 * The class holds only static natives, so each adapter calls them by class and passes its own
 * network name.
 */
public abstract class GenericAdapter
{
    /**
     * Reports whether a network started and how long it took, as fractional seconds; for example,
     * 1250 ms gives 1.25.
     */
    protected static native void onNetworkSDKInitialised(String network, boolean success, double seconds);

    protected static native void onInterstitialLoaded(String placementId, String network);
    /**
     * Failure callbacks put the error text first, before the placement id and the network.
     */
    protected static native void onInterstitialFailedToLoad(String error, String placementId, String network);
    protected static native void onInterstitialShown(String placementId, String network);
    protected static native void onInterstitialFailedToShow(String error, String placementId, String network);
    protected static native void onInterstitialClicked(String placementId, String network);
    protected static native void onInterstitialDismissed(String placementId, String network);
    protected static native void onInterstitialExpired(String placementId, String network);

    /**
     * The rewarded-video set matches the interstitial set callback for callback.
     */
    protected static native void onRewardedVideoLoaded(String placementId, String network);
    protected static native void onRewardedVideoFailedToLoad(String error, String placementId, String network);
    protected static native void onRewardedVideoShown(String placementId, String network);
    protected static native void onRewardedVideoFailedToShow(String error, String placementId, String network);
    protected static native void onRewardedVideoClicked(String placementId, String network);
    protected static native void onRewardedVideoDismissed(String placementId, String network);
    protected static native void onRewardedVideoExpired(String placementId, String network);
    /**
     * Unlike the other ad callbacks, this one also carries the reward's name and amount, placed
     * between the placement id and the network.
     */
    protected static native void onRewardedVideoRewarded(String placementId, String rewardName, int rewardAmount, String network);
}
