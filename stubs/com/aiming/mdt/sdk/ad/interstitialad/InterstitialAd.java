/*
 * Stand-in for AdTiming (see com.aiming.mdt.sdk.AdtAds): the one interstitial object. Showing a
 * ready placement closes it again, as a player who watched it.
 */
package com.aiming.mdt.sdk.ad.interstitialad;

import android.app.Activity;

import com.aiming.mdt.sdk.AdtAds;

import java.util.HashSet;
import java.util.Set;

public class InterstitialAd {
    private static final InterstitialAd instance = new InterstitialAd();
    private final Set<String> ready = new HashSet<>();
    private InterstitialAdListener listener;

    public static InterstitialAd getInstance() {
        return instance;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void loadAd(Activity activity, String placementId) {
        AdtAds.answer(() -> {
            if (!AdtAds.canLoad(placementId)) {
                if (listener != null)
                    listener.onAdFailed(placementId, AdtAds.ERROR_NO_FILL);
                return;
            }
            ready.add(placementId);
            if (listener != null)
                listener.onAdReady(placementId);
        });
    }

    public boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public void showAd(Activity activity, String placementId) {
        if (!ready.remove(placementId))
            return;
        AdtAds.answer(() -> {
            if (listener != null)
                listener.onAdClosed(placementId);
        });
    }
}
