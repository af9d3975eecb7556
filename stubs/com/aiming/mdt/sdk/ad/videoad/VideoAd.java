/*
 * Stand-in for AdTiming (see com.aiming.mdt.sdk.AdtAds): the one rewarded video object. Showing a
 * ready placement rewards and closes it, as a player who watched it to the end.
 */
package com.aiming.mdt.sdk.ad.videoad;

import android.app.Activity;

import com.aiming.mdt.sdk.AdtAds;

import java.util.HashSet;
import java.util.Set;

public class VideoAd {
    private static final VideoAd instance = new VideoAd();
    private final Set<String> ready = new HashSet<>();
    private VideoAdListener listener;

    public static VideoAd getInstance() {
        return instance;
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(Activity activity, String placementId) {
        AdtAds.answer(() -> {
            if (!AdtAds.canLoad(placementId)) {
                listener.onAdFailed(placementId, AdtAds.ERROR_NO_FILL);
                return;
            }
            ready.add(placementId);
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
            listener.onAdRewarded(placementId);
            listener.onAdClosed(placementId);
        });
    }
}
