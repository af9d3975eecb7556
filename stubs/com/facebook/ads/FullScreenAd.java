/*
 * Stand-in for Facebook Audience Network (see AudienceNetworkAds): what its interstitial and
 * rewarded video share. The load settings built for an ad are the ones its next load uses; a
 * loaded ad can be shown once and is then no longer valid.
 */
package com.facebook.ads;

abstract class FullScreenAd implements Ad {
    private final String placementId;
    protected AdListener listener;
    private boolean loaded;
    private boolean invalidated;

    FullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        invalidated = true;
    }

    public void loadAd() {
        AudienceNetworkAds.answer(() -> {
            if (listener == null)
                return;
            if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                return;
            }
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    /** Shows the ad once; watched runs on the main thread while it shows. */
    protected boolean present(Runnable watched) {
        if (!loaded || invalidated)
            return false;
        invalidated = true;
        AudienceNetworkAds.answer(() -> {
            listener.onLoggingImpression(this);
            watched.run();
        });
        return true;
    }
}
