/*
 * Connects the Audience Network SDK to the GenericAdapter callbacks for interstitial and rewarded
 * video ads. initializeSDK queues SDK start-up through NetworkInitialisationHelper. Load requests
 * made before the SDK reports itself initialised are parked in static fields, and the
 * initialisation listener replays them. Loads build SDK ad objects on the Android UI thread, and
 * the listeners store loaded ads in cachedAds, keyed by placement id. Show calls pop the ad from
 * that cache and queue show() on the UI thread, while listener callbacks forward events to
 * GenericAdapter.
 */
package com.velsavio.ads.ulam;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.velsavio.ads.AdCache;
import com.velsavio.ads.NetworkInitialisationHelper;
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterUtils;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class FacebookAdapter extends GenericAdapter {
    final public static String DEBUG_TAG = "MCAds - Facebook";
    private static final String NETWORK = "facebook";
    private static boolean s_initialized = false;

    /**
     * Set when a load arrives before the SDK is initialised; together with the matching parameters
     * field, it tells the init listener to replay that load. Only one pending request per format
     * is kept, so a second early call overwrites the first call's parameters.
     */
    private static boolean s_loadInterstitialAfterInitialization = false;
    private static boolean s_loadRewardedVideoAfterInitialization = false;
    /**
     * Loaded ads keyed by placement id, filled by the load listeners and emptied by the show
     * methods through popAd.
     */
    private AdCache<Ad> cachedAds = new AdCache<>();
    private static AdapterLoadParametersCompanion s_interstitialLoadParameters;
    private static AdapterLoadParametersCompanion s_rewardedLoadParameters;
    /**
     * Milliseconds at which initialisation was started; the init listener turns this into elapsed
     * seconds for onNetworkSDKInitialised.
     */
    private static long initStartTime;

    /**
     * An empty option array is set when processing is allowed; otherwise the "LDU" option is set
     * with the two numeric arguments shown.
     */
    public static void setCCPADataProtectionPolicy(boolean dataProcessingAllowed) {
        if(dataProcessingAllowed) {
            AdSettings.setDataProcessingOptions(new String[]{});
        } else {
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        }
    }

    public synchronized boolean initializeSDK(AdapterInitialisationParametersCompanion initialisationParameters) {
        // True is returned in both branches, so the result does not tell whether initialisation
        // has finished.
        if (AudienceNetworkAds.isInitialized(Velsavio.getActivity())) {
            return true;
        }
        
        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken inside the queued block, so it measures from when the
                // helper runs it, not from when initializeSDK was called.
                initStartTime = System.currentTimeMillis();
                AudienceNetworkAds.buildInitSettings(Velsavio.getActivity())
                        .withInitListener(new FacebookInitializationListener())
                        .initialize();
            }
        });
            
        return true;
    }
    
    public int loadInterstitial(final AdapterLoadParametersCompanion loadParameters) {        
        // Before initialisation the request is only recorded and Requested is returned;
        // FacebookInitializationListener calls this method again once the SDK is up.
        if(!AudienceNetworkAds.isInitialized(Velsavio.getActivity())) {
            s_loadInterstitialAfterInitialization = true;
            s_interstitialLoadParameters = loadParameters;
            return AdapterUtils.AdLoadState.Requested.getValue();
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // Each load creates a new InterstitialAd; the listener, not this method, puts it
                // in cachedAds once it has loaded.
                InterstitialAd interstitialAd = new InterstitialAd(Velsavio.getActivity(), loadParameters.getPlacementId());
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(new FacebookInterstitialListener())
                        .build();
                interstitialAd.loadAd();
            }
        });
        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    public int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters) {
        if(!AudienceNetworkAds.isInitialized(Velsavio.getActivity())) {
            s_loadRewardedVideoAfterInitialization = true;
            s_rewardedLoadParameters = loadParameters;
            return AdapterUtils.AdLoadState.Requested.getValue();
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(Velsavio.getActivity(), loadParameters.getPlacementId());
                // Reward data built from the user id and reward in the load parameters is attached
                // to the load config.
                RewardData rewardData = new RewardData(loadParameters.getUserId(), loadParameters.getReward());

                rewardedVideoAd.buildLoadAdConfig()
                        .withAdListener(new FacebookRewardedVideoListener(loadParameters.getPlacementId()))
                        .withRewardData(rewardData)
                        .build();
                rewardedVideoAd.loadAd();
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    public boolean showInterstitial(AdapterShowParametersCompanion showParameters) {
        // popAd removes the ad from the cache before any check, so an unloaded or invalidated ad
        // is dropped either way, and a new load is needed.
        final InterstitialAd interstitialAd = (InterstitialAd) cachedAds.popAd(showParameters.getPlacementId());
        
        // An invalidated ad is reported through onInterstitialFailedToShow and destroyed, and a
        // missing or unloaded ad is only logged. Only the branch that queues show() returns true.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (interstitialAd.isAdInvalidated()) {
                String msg = "Trying to show a Facebook Interstitial that has been invalidated!";
                Log.e(DEBUG_TAG, msg);
                onInterstitialFailedToShow(msg, showParameters.getPlacementId(), NETWORK);
                interstitialAd.destroy();
            } else {
                Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                    @Override
                    public void run() {
                        // show() runs later on the UI thread, so a true return means the show was
                        // queued, not that the ad appeared; onInterstitialDisplayed reports the
                        // display.
                        interstitialAd.show();
                    }
                });
                return true;
            }
        } else {
            Log.e(DEBUG_TAG, "Trying to show a Facebook Interstitial that is not ready!");
        }

        return false;
    }

    public boolean showRewardedVideo(AdapterShowParametersCompanion showParameters) {
        // Same pop-then-check flow as showInterstitial, reporting through the rewarded callbacks.
        final RewardedVideoAd rewardedVideoAd = (RewardedVideoAd) cachedAds.popAd(showParameters.getPlacementId());

        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            if (rewardedVideoAd.isAdInvalidated()) {
                String msg = "Trying to show a Facebook Rewarded Video that has been invalidated!";
                Log.e(DEBUG_TAG, msg);
                onRewardedVideoFailedToShow(msg, showParameters.getPlacementId(), NETWORK);
                rewardedVideoAd.destroy();
            } else {
                Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoAd.show();
                    }
                });

                return true;
            }
        } else {
            Log.e(DEBUG_TAG, "Trying to show a Facebook Rewarded Video that is not ready!");
        }

        return false;
    }

    private class FacebookInitializationListener implements AudienceNetworkAds.InitListener {
        @Override
        public void onInitialized(AudienceNetworkAds.InitResult result) {
            // Success or failure is reported with the elapsed seconds before any parked loads are
            // replayed.
            onNetworkSDKInitialised(NETWORK, result.isSuccess(), AdapterUtils.timeIntervalInSeconds(initStartTime));

            // A parked interstitial is replayed only if its parameters are present and have a
            // non-empty placement id. The flag is cleared before the call, and the parameters are
            // cleared after it.
            if (s_loadInterstitialAfterInitialization && s_interstitialLoadParameters != null && !s_interstitialLoadParameters.getPlacementId().isEmpty()) {
                s_loadInterstitialAfterInitialization = false;
                loadInterstitial(s_interstitialLoadParameters);
                s_interstitialLoadParameters = null;
            }

            if (s_loadRewardedVideoAfterInitialization && s_rewardedLoadParameters != null && !s_rewardedLoadParameters.getPlacementId().isEmpty()) {
                s_loadRewardedVideoAfterInitialization = false;
                loadRewardedVideo(s_rewardedLoadParameters);
                s_rewardedLoadParameters = null;
            }
        }
    }

    private class FacebookInterstitialListener implements InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            onInterstitialShown(ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // The ad is destroyed on dismissal; showInterstitial has already popped it from
            // cachedAds.
            ad.destroy();
            GenericAdapter.onInterstitialDismissed(ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            ad.destroy();
            // The SDK error becomes "code: message", for example code 7 with message "m" gives "7:
            // m".
            onInterstitialFailedToLoad(adError.getErrorCode() + ": " + adError.getErrorMessage(), ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Storing before onInterstitialLoaded makes the ad available to showInterstitial by
            // the time the loaded event is reported.
            cachedAds.storeAd(ad.getPlacementId(), ad);
            onInterstitialLoaded(ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onAdClicked(Ad ad) {
            onInterstitialClicked(ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onLoggingImpression(Ad ad) {}
    }

    private class FacebookRewardedVideoListener implements RewardedVideoAdListener {
        private String _placementId;

        public FacebookRewardedVideoListener(String placementId) {
            _placementId = placementId;
        }

        @Override
        public void onRewardedVideoCompleted() {
            // The reward is reported for the placement captured at load time, with an empty string
            // and zero as the other arguments.
            onRewardedVideoRewarded(_placementId, "", 0, NETWORK);
        }

        @Override
        public void onRewardedVideoClosed() {
            onRewardedVideoDismissed(_placementId, NETWORK);
        }

        @Override
        public void onError(Ad ad, AdError error) {
            ad.destroy();
            onRewardedVideoFailedToLoad(error.getErrorCode() + ": " + error.getErrorMessage() , ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            cachedAds.storeAd(ad.getPlacementId(), ad);
            onRewardedVideoLoaded(ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onAdClicked(Ad ad) {
            onRewardedVideoClicked(ad.getPlacementId(), NETWORK);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The shown event for rewarded video is driven by the impression callback, since this
            // listener has no display callback.
            onRewardedVideoShown(ad.getPlacementId(), NETWORK);
        }
    }
}
