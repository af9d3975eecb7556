/*
 * Adapts Google Ad Manager interstitial and rewarded ads to the GenericAdapter contract. Each load
 * builds an AdManagerAdRequest on the Android UI thread with consent extras, stores the loaded ad
 * in an AdCache under the placement id, and reports the result through GenericAdapter's static
 * callbacks. Each show pops the cached ad and displays it on the UI thread, where the full-screen
 * callback attached at load time reports shown, dismissed or failed. Consent lives in static
 * fields written by the two policy setters and read whenever a request is built, so a setter
 * affects only requests built after it runs.
 */
package com.velsavio.ads.ulam;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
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

import java.util.Iterator;

public class GoogleAdManagerAdapter extends GenericAdapter
{
    /**
     * Read by initializeSDK and both load methods. It starts false, so the first initializeSDK
     * starts the SDK and loads are refused until it has finished.
     */
    private static boolean s_initialised = false;

    private static final String LOGGING_TAG = "MCAds - GAM Adapter";
    private static final String NETWORK = "googleadmanager";

    /**
     * These consent states are shared by every instance. UNKNOWN means the matching extra is left
     * out of the request entirely.
     */
    private static AdapterUtils.Consent s_personalizedAds = AdapterUtils.Consent.UNKNOWN;
    private static AdapterUtils.Consent s_sellData = AdapterUtils.Consent.UNKNOWN;

    /**
     * The load callbacks fill this cache under the placement id, and the show methods take ads out
     * of it through popAd.
     */
    private AdCache adCache;

    public GoogleAdManagerAdapter()
    {
        adCache = new AdCache<>();
    }

    private void setupTestDevice()
    {
    }

    /**
     * Maps the stored consent onto request extras. GRANTED personalised ads gives npa "0" and
     * REVOKED gives "1"; GRANTED sale of data gives rdp 0 and REVOKED gives 1. npa is written as a
     * string and rdp as an int.
     */
    private void addDataProtectionExtras(Bundle extras)
    {
        if(s_personalizedAds != AdapterUtils.Consent.UNKNOWN)
        {
            extras.putString("npa", s_personalizedAds == AdapterUtils.Consent.GRANTED ? "0" : "1");
        }

        if(s_sellData != AdapterUtils.Consent.UNKNOWN)
        {
            extras.putInt("rdp", s_sellData == AdapterUtils.Consent.GRANTED ? 0 : 1);
        }
    }

    /**
     * Stores the opposite of enabled under gad_rdp in the activity's private preferences. For
     * example, enabled false writes 1 and sets s_sellData to REVOKED, so later requests carry rdp
     * 1. commit writes synchronously on the calling thread, and getActivity is dereferenced, so an
     * activity must exist at the time of the call.
     */
    public static void setCCPADataProtectionPolicy(boolean enabled)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Velsavio.getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("gad_rdp", !enabled ? 1 : 0);
        editor.commit();
        s_sellData = (enabled) ? AdapterUtils.Consent.GRANTED : AdapterUtils.Consent.REVOKED;
    }
    
    /**
     * Only the in-memory state changes; nothing is persisted, so after a process restart the value
     * is UNKNOWN until it is set again.
     */
    public static void setGDPRDataProtectionPolicy(boolean enabled)
    {
        s_personalizedAds = (enabled) ? AdapterUtils.Consent.GRANTED : AdapterUtils.Consent.REVOKED;
    }

    /**
     * Routes the rewarded ad's full-screen events to GenericAdapter using the placement id
     * captured at load time; impressions are not reported. It is attached before the ad is cached,
     * so any ad popped for showing already has it.
     */
    private void setupFullScreenContentCallback(RewardedAd rewardedAdToSetup, final String placementId)
    {
        rewardedAdToSetup.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                GenericAdapter.onRewardedVideoDismissed(placementId, NETWORK);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                // The error code is appended to a message, whereas the interstitial variant passes
                // only the code as text.
                GenericAdapter.onRewardedVideoFailedToShow("Google AdManager Rewarded Video failed to show with error:" + adError.getCode(), placementId, NETWORK);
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
     * Does the same routing for interstitials, keyed by the placement id passed in from the load
     * call rather than by the ad's own unit id.
     */
    private void setupFullScreenContentCallback(AdManagerInterstitialAd interstitialAdToSetup, final String placementId)
    {
        interstitialAdToSetup.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                GenericAdapter.onInterstitialDismissed(placementId, NETWORK);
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
                GenericAdapter.onInterstitialShown(placementId, NETWORK);
            }
        });
    }

    /**
     * Queues MobileAds.initialize through the shared NetworkInitialisationHelper instead of
     * running it here, and returns true straight away, before initialisation finishes.
     * s_initialised is set only in the completion listener.
     */
    public synchronized boolean initializeSDK(AdapterInitialisationParametersCompanion initialisationParametersCompanion)
    {
        if(s_initialised)
        {
            return true;
        }

        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(Velsavio.getActivity(), new OnInitializationCompleteListener()
                {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus)
                    {
                        s_initialised = true;
                    }
                });

                // Runs right after initialize is requested, without waiting for the completion
                // listener.
                setupTestDevice();
            }
        });

        return true;
    }

    /**
     * Returns Requested as soon as the work is queued, and the outcome arrives later through
     * onInterstitialLoaded or onInterstitialFailedToLoad. RequestFailed is returned only while
     * s_initialised is false.
     */
    public int loadInterstitial(final AdapterLoadParametersCompanion loadParameters)
    {
        if(!s_initialised)
        {
            return AdapterUtils.AdLoadState.RequestFailed.getValue();
        }

        // The extras are computed inside the runnable, so a consent change made after this call
        // but before the runnable runs still applies to this request.
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

                Bundle extras = new Bundle();
                addDataProtectionExtras(extras);
                // Consent extras are attached for the AdMobAdapter network class; when both states
                // are UNKNOWN, an empty bundle is attached.
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                AdManagerInterstitialAd.load(Velsavio.getActivity(), loadParameters.getPlacementId(), builder.build(), new AdManagerInterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        GenericAdapter.onInterstitialFailedToLoad("Google AdManager Interstitial failed to load with error:" + loadAdError.getCode(), loadParameters.getPlacementId(), NETWORK);
                    }

                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        // The callback is attached and the ad cached before onInterstitialLoaded
                        // fires, so a show triggered by that event finds the ad. The load event
                        // reports the SDK's ad unit id, while the cache key is the placement id.
                        setupFullScreenContentCallback(interstitialAd, loadParameters.getPlacementId());
                        adCache.storeAd(loadParameters.getPlacementId(), interstitialAd);
                        GenericAdapter.onInterstitialLoaded(interstitialAd.getAdUnitId(), NETWORK);
                    }
                });
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    /**
     * Follows the same flow and return values as loadInterstitial, using RewardedAd.
     */
    public int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters)
    {
        if(!s_initialised)
        {
            return AdapterUtils.AdLoadState.RequestFailed.getValue();
        }
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

                Bundle extras = new Bundle();
                addDataProtectionExtras(extras);
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                RewardedAd.load(Velsavio.getActivity(), loadParameters.getPlacementId(), builder.build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        GenericAdapter.onRewardedVideoFailedToLoad("Google AdManager Rewarded Video failed to load with error:" + loadAdError.getCode(), loadParameters.getPlacementId(), NETWORK);
                    }

                    @Override
                    public void onAdLoaded(RewardedAd loadedRewardedAd) {
                        // Unlike the interstitial path, the loaded event here reports the
                        // placement id, the same key the ad is cached under.
                        setupFullScreenContentCallback(loadedRewardedAd, loadParameters.getPlacementId());
                        adCache.storeAd(loadParameters.getPlacementId(), loadedRewardedAd);
                        GenericAdapter.onRewardedVideoLoaded(loadParameters.getPlacementId(), NETWORK);
                    }
                });
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    /**
     * Returns false and reports a show failure immediately when nothing is cached for the
     * placement. Otherwise it returns true before the ad is displayed, and the real outcome comes
     * from the full-screen callback.
     */
    public boolean showInterstitial(final AdapterShowParametersCompanion showParameters)
    {
        final AdManagerInterstitialAd interstitialAdToShow = (AdManagerInterstitialAd)this.adCache.popAd(showParameters.getPlacementId());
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
     * Reports a failure and returns false when nothing is cached; otherwise it returns true once
     * showing is queued.
     */
    public boolean showRewardedVideo(final AdapterShowParametersCompanion showParameters)
    {
        final RewardedAd rewardedAdToShow = (RewardedAd)this.adCache.popAd(showParameters.getPlacementId());
        if(rewardedAdToShow == null)
        {
            Log.e(LOGGING_TAG, "Trying to show a Google AdManager Rewarded Video that is not ready!");
            onRewardedVideoFailedToShow("Google AdManager Rewarded Video not loaded yet", showParameters.getPlacementId(), NETWORK);
            return false;
        }
        else
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {

                    // Only the first value the custom parameters' iterator yields becomes the
                    // verification custom data, and keys are never sent. For example, a single
                    // entry with value "v" sends "v", and an empty map sends "".
                    Iterator<String> customDataIterator = showParameters.getCustomParameters().values().iterator();
                    String customdata = customDataIterator.hasNext() ? customDataIterator.next() : "";

                    ServerSideVerificationOptions options =
                            new ServerSideVerificationOptions.Builder()
                                    .setCustomData(customdata)
                                    .setUserId(showParameters.getUserId())
                                    .build();
                    // The options are set on the ad before show so they apply to this showing.
                    rewardedAdToShow.setServerSideVerificationOptions(options);

                    rewardedAdToShow.show(Velsavio.getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // The reward type and amount come from the SDK's RewardItem, not from
                            // the load or show parameters.
                            GenericAdapter.onRewardedVideoRewarded(showParameters.getPlacementId(), rewardItem.getType(), rewardItem.getAmount(), NETWORK);
                        }
                    });
                }
            });
        }

        return true;
    }
}
