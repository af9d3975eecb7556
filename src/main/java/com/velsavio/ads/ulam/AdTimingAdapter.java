/*
 * Adapts the AdTiming SDK's interstitial and video ads to native callbacks, each tagged with this
 * adapter's identifier. The SDK is initialised at most once per process through a static flag.
 * Loads and shows are queued onto the UI thread, and the SDK singletons come from getInstance. The
 * interstitial field is cleared on failure or close so the next load fetches a fresh instance,
 * while the video field is reassigned on every load.
 */
package com.velsavio.ads.ulam;

import com.aiming.mdt.sdk.AdtAds;
import com.aiming.mdt.sdk.ad.interstitialad.InterstitialAd;
import com.aiming.mdt.sdk.ad.interstitialad.InterstitialAdListener;
import com.aiming.mdt.sdk.ad.videoad.VideoAd;
import com.aiming.mdt.sdk.ad.videoad.VideoAdListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class AdTimingAdapter
{
    private InterstitialAd interstitial = null;
    private VideoAd rewardedVideo = null;
    private AdTimingInterstitialListener interstitialListener = null;
    private AdTimingRewardedVideoListener rewardedVideoListener = null;
    /**
     * Passed as the first argument of every native callback so the native side can tell adapter
     * instances apart.
     */
    private String nativeIdentifier;

    /**
     * Shared by all adapter instances, so only the first appKey is ever passed to the SDK.
     */
    private static boolean s_initialized = false;

    public static void setUserConsentGDPR(boolean consented) {
        // Intentionally does nothing.
    }

    public AdTimingAdapter(String nativeIdentifier)
    {
        this.nativeIdentifier = nativeIdentifier;
    }

    /**
     * Always returns true; the SDK init itself runs later on the UI thread.
     */
    public synchronized boolean initializeSDK(final String appKey)
    {
        if (s_initialized)
        {
            return true;
        }

        // Set before the queued init runs, so a second call returns true even if the SDK has not
        // started yet.
        s_initialized = true;
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                AdtAds.init(Velsavio.getActivity(), appKey);
            }
        });
        return true;
    }

    /**
     * While an interstitial is held, whether loaded or still loading, this call does nothing but
     * still returns true.
     */
    public boolean loadInterstitial(final String placementId)
    {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                if (interstitialListener == null)
                {
                    interstitialListener = new AdTimingInterstitialListener();
                }

                if (interstitial == null) {
                    interstitial = InterstitialAd.getInstance();
                    interstitial.setListener(interstitialListener);
                    interstitial.loadAd(Velsavio.getActivity(), placementId);
                }
            }
        });

        return true;
    }

    public boolean loadRewardedVideo(final String placementId)
    {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // Reassigned and reloaded on every call, unlike the interstitial.
                rewardedVideo = VideoAd.getInstance();

                // The listener is attached only the first time, to the instance fetched then.
                if (rewardedVideoListener == null) {
                    rewardedVideoListener = new AdTimingRewardedVideoListener();
                    rewardedVideo.setListener(rewardedVideoListener);
                }
                rewardedVideo.loadAd(Velsavio.getActivity(), placementId);
            }
        });

        return true;
    }

    public boolean showInterstitial(final String placementId)
    {
        // Readiness is checked on the caller's thread, while the show itself runs later.
        if (interstitial != null && interstitial.isReady(placementId))
        {
            // Kept, as a failure or close may clear the field before the queued show runs.
            final InterstitialAd ready = interstitial;
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    ready.showAd(Velsavio.getActivity(), placementId);
                    // Open is reported right after showAd is called, not from an SDK event.
                    onInterstitialDidOpen(nativeIdentifier);
                }
            });
            return true;
        }
        else
        {
            android.util.Log.e("MCAds - AdTiming", "Trying to show an AdTiming Interstitial that is not ready!");
            return false;
        }
    }

    public boolean showRewardedVideo(final String placementId)
    {
        if (rewardedVideo != null && rewardedVideo.isReady(placementId))
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    rewardedVideo.showAd(Velsavio.getActivity(), placementId);
                    // As with interstitials, open is reported after the show call rather than from
                    // the SDK.
                    onRewardedVideoDidOpen(nativeIdentifier);
                }
            });
            return true;
        }
        else
        {
            android.util.Log.e("MCAds - AdTiming", "Trying to show an AdTiming Rewarded Video that is not ready!");
            return false;
        }
    }

    private static native void onRewardedVideoDidLoad(String nativeIdentifier);
    private static native void onRewardedVideoDidFailToLoadWithError(final String nativeIdentifier, final String error);
    private static native void onRewardedVideoDidOpen(String nativeIdentifier);
    private static native void onRewardedVideoDidFailToShowWithError(final String nativeIdentifier, final String error);
    private static native void onRewardedVideoDidClick(String nativeIdentifier);
    private static native void onRewardedVideoDidClose(String nativeIdentifier);
    private static native void onRewardedVideoDidReward(String nativeIdentifier, final String label, final int value);

    private static native void onInterstitialDidLoad(String nativeIdentifier);
    private static native void onInterstitialDidFailToLoadWithError(final String nativeIdentifier, final String error);
    private static native void onInterstitialDidOpen(String nativeIdentifier);
    private static native void onInterstitialDidFailToShowWithError(final String nativeIdentifier, final String error);
    private static native void onInterstitialDidClick(String nativeIdentifier);
    private static native void onInterstitialDidClose(String nativeIdentifier);

    private class AdTimingRewardedVideoListener implements VideoAdListener
    {
        @Override
        public void onAdReady(String placementId)
        {
            onRewardedVideoDidLoad(nativeIdentifier);
        }

        @Override
        public void onAdClicked(String placementId)
        {
            onRewardedVideoDidClick(nativeIdentifier);
        }

        @Override
        public void onAdFailed(String placementId, int error)
        {
            // Any video failure is reported as a load failure with the error code as a decimal
            // string, and the video field is left as it is.
            onRewardedVideoDidFailToLoadWithError(nativeIdentifier, Integer.toString(error));
        }

        @Override
        public void onAdClosed(String placementId)
        {
            onRewardedVideoDidClose(nativeIdentifier);
        }

        @Override
        public void onAdRewarded(String placementId)
        {
            // The SDK callback carries only the placement, so the reward goes out with an empty
            // label and a value of zero.
            onRewardedVideoDidReward(nativeIdentifier, "", 0);
        }
    }

    private class AdTimingInterstitialListener implements InterstitialAdListener
    {
        @Override
        public void onAdReady(String placementId) {
            onInterstitialDidLoad(nativeIdentifier);
        }

        @Override
        public void onAdClicked(String placementId) {
            onInterstitialDidClick(nativeIdentifier);
        }

        @Override
        public void onAdFailed(String placementId, int error) {
            onInterstitialDidFailToLoadWithError(nativeIdentifier, Integer.toString(error));
            // Detaching and dropping the instance lets the next loadInterstitial fetch and load
            // again.
            interstitial.removeListener();
            interstitial = null;
        }

        @Override
        public void onAdClosed(String placementId) {
            onInterstitialDidClose(nativeIdentifier);
            // Cleared as on failure, so a closed interstitial is never shown twice and a new load
            // can start.
            interstitial.removeListener();
            interstitial = null;

        }

    }
}
