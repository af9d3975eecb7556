/*
 * Stand-in for AdTiming (see com.aiming.mdt.sdk.AdtAds).
 */
package com.aiming.mdt.sdk.ad.videoad;

public interface VideoAdListener {
    void onAdReady(String placementId);

    void onAdClicked(String placementId);

    void onAdFailed(String placementId, int error);

    void onAdClosed(String placementId);

    void onAdRewarded(String placementId);
}
