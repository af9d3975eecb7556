/*
 * Stand-in for AdMost (see AdMost): an interstitial for one zone. It loads once AdMost has
 * started, and showing a loaded one reports it shown, as a player who saw it; each load can be
 * shown once.
 */
package admost.sdk;

import android.app.Activity;

import admost.sdk.base.AdMost;
import admost.sdk.listener.AdMostAdListener;

public class AdMostInterstitial {
    /** What onFail carries when AdMost has not started. */
    public static final int FAILED_NOT_STARTED = 1;
    private final AdMostAdListener listener;
    private boolean loaded;

    public AdMostInterstitial(Activity activity, String zoneId, AdMostAdListener listener) {
        this.listener = listener;
    }

    public void refreshAd(boolean autoShow) {
        AdMost.answer(() -> {
            loaded = AdMost.getInstance().isInitCompleted();
            if (!loaded)
                listener.onFail(FAILED_NOT_STARTED);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        AdMost.answer(() -> listener.onShown("AdMost"));
    }
}
