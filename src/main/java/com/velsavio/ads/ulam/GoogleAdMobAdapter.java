/*
 * Adapts Google AdMob interstitial and rewarded ads to the GenericAdapter contract. Loads build an
 * AdRequest carrying consent extras on the Android UI thread, cache the loaded ad, and report
 * through GenericAdapter's static callbacks. Shows pop the cached ad and display it on the UI
 * thread, and the full-screen callback attached at load reports what happens next. initializeSDK
 * queues MobileAds initialisation and reports its duration once complete. The consent fields are
 * static and written by the two policy setters, so a setter affects only requests built
 * afterwards.
 */
package com.velsavio.ads.ulam;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.velsavio.ads.AdCache;
import com.velsavio.ads.NetworkInitialisationHelper;
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterUtils;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.Collection;
import java.util.Iterator;

public class GoogleAdMobAdapter extends GenericAdapter
{
    /**
     * Set only by the initialisation completion listener; initializeSDK returns early once it is
     * true. The load methods do not check it.
     */
    private static boolean s_initialized = false;

    private static final String LOGGING_TAG = "MCAds - Google Adapter";
    private static final String NETWORK = "admob";

    /**
     * UNKNOWN leaves the matching extra out of the request; any other value adds it.
     */
    private static AdapterUtils.Consent s_personalizedAds = AdapterUtils.Consent.UNKNOWN;
    private static AdapterUtils.Consent s_sell_data = AdapterUtils.Consent.UNKNOWN;

    /**
     * Filled by the load callbacks and emptied through popAd by the show methods, which look ads
     * up by placement id.
     */
    private AdCache cachedAds = new AdCache<>();

    private void setupTestDevice()
    {
    }

    /**
     * GRANTED personalised ads gives npa "0" and REVOKED gives "1" (a string); GRANTED sale of
     * data gives rdp 0 and REVOKED gives 1 (an int).
     */
    private void addDataProtectionExtras(Bundle extras)
    {
        if(s_personalizedAds != AdapterUtils.Consent.UNKNOWN)
        {
            extras.putString("npa", s_personalizedAds == AdapterUtils.Consent.GRANTED ? "0" : "1");
        }

        if(s_sell_data != AdapterUtils.Consent.UNKNOWN)
        {
            extras.putInt("rdp", s_sell_data == AdapterUtils.Consent.GRANTED ? 0 : 1);
        }
    }

    /**
     * Writes the inverse of enabled under gad_rdp, so enabled true stores 0 and sets s_sell_data
     * to GRANTED, making later requests carry rdp 0. commit is synchronous, and an activity must
     * exist because getActivity is dereferenced.
     */
    public static void setCCPADataProtectionPolicy(boolean enabled)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Velsavio.getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("gad_rdp", !enabled ? 1 : 0);
        editor.commit();
        s_sell_data = (enabled) ? AdapterUtils.Consent.GRANTED : AdapterUtils.Consent.REVOKED;
    }
    
    /**
     * Kept in memory only, so it resets to UNKNOWN when the process restarts.
     */
    public static void setGDPRDataProtectionPolicy(boolean enabled)
    {
        s_personalizedAds = (enabled) ? AdapterUtils.Consent.GRANTED : AdapterUtils.Consent.REVOKED;
    }

    /**
     * Dismissed and shown events report the SDK's ad unit id, while a show failure reports the
     * placement id passed in.
     */
    private void setupFullScreenContentCallback(final InterstitialAd adToSetup, final String placementId)
    {
        adToSetup.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                GenericAdapter.onInterstitialDismissed(adToSetup.getAdUnitId(), NETWORK);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                GenericAdapter.onInterstitialFailedToShow(Integer.toString(adError.getCode()), placementId, NETWORK);
            }

            @Override
            public void onAdImpression()
            {
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                GenericAdapter.onInterstitialShown(adToSetup.getAdUnitId(), NETWORK);
            }
        });
    }

    /**
     * Every rewarded event reports the placement id captured at load; impressions are ignored.
     */
    private void setupFullScreenContentCallback(RewardedAd rewardedAdToSetup, final String  placementId)
    {
        rewardedAdToSetup.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                GenericAdapter.onRewardedVideoDismissed(placementId, NETWORK);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                GenericAdapter.onRewardedVideoFailedToShow("Google AdMob RewardedVideo failed to show with error:" + adError.getCode(), placementId, NETWORK);
            }

            @Override
            public void onAdImpression()
            {
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                GenericAdapter.onRewardedVideoShown(placementId, NETWORK);
            }
        });
    }

    /**
     * Returns true immediately, even on the first call when initialisation is only queued. A
     * second call made before completion queues initialisation again, because the flag is not yet
     * set.
     */
    public synchronized boolean initializeSDK(AdapterInitialisationParametersCompanion initialisationParametersCompanion)
    {
        if(s_initialized)
        {
            return true;
        }

        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable() {
            @Override
            public void run() {
                // Taken before initialize is called, so the duration reported on completion spans
                // the whole SDK initialisation.
                final long startTime = System.currentTimeMillis();
                MobileAds.initialize(Velsavio.getActivity(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Success is always reported as true, whatever the InitializationStatus
                        // contains, and the flag is set afterwards.
                        GenericAdapter.onNetworkSDKInitialised(NETWORK, true, AdapterUtils.timeIntervalInSeconds(startTime));
                        s_initialized = true;
                    }
                });

                setupTestDevice();
            }
        });

        return true;
    }

    /**
     * Always returns Requested, since there is no initialisation check; the result arrives later
     * through the load callbacks.
     */
    public int loadInterstitial(final AdapterLoadParametersCompanion loadParameters)
    {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // The request and its extras are built on the UI thread when the runnable runs, so
                // they use the consent in effect at that moment.
                AdRequest.Builder builder = new AdRequest.Builder();

                Bundle extras = new Bundle();
                addDataProtectionExtras(extras);
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                InterstitialAd.load(Velsavio.getActivity(), loadParameters.getPlacementId(), builder.build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        GenericAdapter.onInterstitialFailedToLoad("Google AdMob Interstitial failed to load with error:" + loadAdError.getCode(), loadParameters.getPlacementId(), NETWORK);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd loadedInterstitialAd) {
                        setupFullScreenContentCallback(loadedInterstitialAd, loadParameters.getPlacementId());
                        // The interstitial is cached under the ad unit id the SDK reports, and
                        // showInterstitial pops it by placement id.
                        cachedAds.storeAd(loadedInterstitialAd.getAdUnitId(), loadedInterstitialAd);
                        GenericAdapter.onInterstitialLoaded(loadedInterstitialAd.getAdUnitId(), NETWORK);
                    }
                });
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    /**
     * Follows the same flow as loadInterstitial with RewardedAd, except that the cache key and the
     * loaded event use the placement id.
     */
    public int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters)
    {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();

                final Bundle extras = new Bundle();
                addDataProtectionExtras(extras);
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                RewardedAd.load(Velsavio.getActivity(), loadParameters.getPlacementId(), builder.build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        GenericAdapter.onRewardedVideoFailedToLoad("Google AdMob RewardedVideo failed to load with error:" + loadAdError.getCode(), loadParameters.getPlacementId(), NETWORK);
                    }

                    @Override
                    public void onAdLoaded(RewardedAd loadedRewardedAd) {
                        setupFullScreenContentCallback(loadedRewardedAd, loadParameters.getPlacementId());
                        cachedAds.storeAd(loadParameters.getPlacementId(), loadedRewardedAd);
                        GenericAdapter.onRewardedVideoLoaded(loadParameters.getPlacementId(), NETWORK);
                    }
                });
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    /**
     * Returns false and reports a failure immediately when no ad is cached. Otherwise it returns
     * true once showing is queued, before the ad appears.
     */
    public boolean showInterstitial(final AdapterShowParametersCompanion showParameters)
    {
        final InterstitialAd interstitialAdToShow = (InterstitialAd)this.cachedAds.popAd(showParameters.getPlacementId());
        if(interstitialAdToShow == null)
        {
            Log.e(LOGGING_TAG, "Trying to show a Google AdMob Interstitial that is not ready!");
            onInterstitialFailedToShow("Interstitial not loaded yet", showParameters.getPlacementId(), NETWORK);
            return false;
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                interstitialAdToShow.show(Velsavio.getActivity());
            }
        });

        return true;
    }

    /**
     * Reports a failure and returns false when no ad is cached, as showInterstitial does;
     * otherwise it returns true once showing is queued.
     */
    public boolean showRewardedVideo(final AdapterShowParametersCompanion showParameters)
    {
        final RewardedAd rewardedVideoAd = (RewardedAd)this.cachedAds.popAd(showParameters.getPlacementId());
        if(rewardedVideoAd == null)
        {
            Log.e(LOGGING_TAG, "Trying to show a Google AdMob Rewarded Video that is not ready!");
            onRewardedVideoFailedToShow("Rewarded Video not loaded yet", showParameters.getPlacementId(), NETWORK);
            return false;
        }
        else
        {
            // The custom data is read on the caller's thread before queuing, so later changes to
            // the parameters do not affect it.
            final Collection<String> customRewardVideoDataValues = showParameters.getCustomParameters().values();
            final Iterator<String> iteratorCustomRVData = customRewardVideoDataValues.iterator();

            // Takes the first value the iterator yields, or "" when there are no custom
            // parameters; keys are discarded.
            final String finalCustomData = (iteratorCustomRVData.hasNext()) ? iteratorCustomRVData.next() : "";
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    ServerSideVerificationOptions options =
                            new ServerSideVerificationOptions.Builder()
                                    .setCustomData(finalCustomData)
                                    .setUserId(showParameters.getUserId())
                                    .build();
                    // Set before show so the user id and custom data apply to this showing.
                    rewardedVideoAd.setServerSideVerificationOptions(options);

                    rewardedVideoAd.show(Velsavio.getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Reports the type and amount from the SDK's RewardItem together with
                            // the placement id used for the show.
                            GenericAdapter.onRewardedVideoRewarded(showParameters.getPlacementId(), rewardItem.getType(), rewardItem.getAmount(), NETWORK);
                        }
                    });
                }
            });
        }

        return true;
    }
}
