/*
 * Stand-in for Google Mobile Ads (see MobileAds): what its interstitial and rewarded ads share.
 * Showing one reports it shown, its impression (which earns nothing here) and then closed, as a
 * player who watched it to the end; an ad can be shown once.
 */
package com.google.android.gms.ads;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    /** Runs watched between the ad's shown and closed reports. */
    protected void present(Runnable watched) {
        final FullScreenContentCallback callback = this.callback;
        final OnPaidEventListener paidEventListener = this.paidEventListener;
        final boolean again = shown;
        shown = true;
        MobileAds.answer(() -> {
            if (callback == null)
                return;
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (paidEventListener != null)
                paidEventListener.onPaidEvent(new AdValue("USD", 0));
            watched.run();
            callback.onAdDismissedFullScreenContent();
        });
    }

    protected static <T> void load(String adUnitId, T ad, Loaded<T> loaded, Failed failed) {
        final LoadAdError error = MobileAds.loadError(adUnitId);
        MobileAds.answer(() -> {
            if (error != null)
                failed.on(error);
            else
                loaded.on(ad);
        });
    }

    protected interface Loaded<T> {
        void on(T ad);
    }

    protected interface Failed {
        void on(LoadAdError error);
    }
}
