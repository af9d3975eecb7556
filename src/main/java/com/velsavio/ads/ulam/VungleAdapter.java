/*
 * Adapts the Vungle SDK to the shared ad callbacks inherited from GenericAdapter. It initialises
 * the SDK, loads and shows interstitials and rewarded videos, and reports each outcome with the
 * "vungle" network name. All state is static. A load requested before initialisation is stored and
 * replayed once init succeeds. A static list of placement ids blocks a second load of a placement
 * until that placement has been shown. Failed initialisation is retried with a growing delay, up
 * to a fixed limit.
 */
package com.velsavio.ads.ulam;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velsavio.ads.NetworkInitialisationHelper;
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterUtils;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

public class VungleAdapter extends GenericAdapter {

    private static final String TAG = "MCAds - VungleAdapter";
    /**
     * Network name passed as the last argument to every callback this adapter reports, so
     * listeners can tell which network an event came from.
     */
    private static final String NETWORK = "vungle";

    /**
     * Set when a load arrives before the SDK is ready and cleared when onSuccess replays it. Only
     * the most recent deferred request of each kind is kept, because a later call overwrites the
     * stored parameters.
     */
    private static boolean s_loadInterstitialAfterInitialization;
    private static AdapterLoadParametersCompanion s_interstitialLoadParameters;
    private static boolean s_loadRewardedVideoAfterInitialization;
    private static AdapterLoadParametersCompanion s_rewardedVideoLoadParameters;
    private static String s_userId = "";
    /**
     * Placement ids that have loaded and not yet been shown. Interstitials and rewarded videos
     * share this one list, so a placement id loaded as either kind blocks a new load of the same
     * id as the other kind.
     */
    private static ArrayList<String> cachedAds= new ArrayList<String>();

    private static boolean s_initialized = false;
    /**
     * Counts consecutive failed init attempts and is reset to zero on success.
     */
    private static int s_initializationRetries = 0;

    /**
     * Joins the user id and the custom data around a fixed separator, e.g. user id "u1" and custom
     * data "gold" give "u1___SEP___gold".
     */
    private static String getCustomDataString(String customData) {
        return s_userId + "___SEP___" + customData;
    }

    /**
     * Always returns true, because the real work runs later in a block queued on the shared
     * initialisation helper. The true result only means the request was accepted, and success or
     * failure arrives through onNetworkSDKInitialised.
     */
    public static boolean initializeSDK(final AdapterInitialisationParametersCompanion initParameters) {

        // This flag is set only inside onSuccess, so calls made while an init attempt is still
        // pending pass this check and queue another block.
        if (s_initialized) {
            Log.d(TAG, "Vungle SDK is already initialized, ignoring subsequent request.");
            return true;
        }

        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable() {
            @Override
            public void run() {
                // Captured when the queued block runs, not when it is queued, so the reported
                // duration covers only the SDK init call itself.
                final long startTime = System.currentTimeMillis();

                Vungle.init(initParameters.getAppKey(), Velsavio.getActivity().getApplicationContext(), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        onNetworkSDKInitialised(NETWORK, true, AdapterUtils.timeIntervalInSeconds(startTime));
                        // Init is reported before the flags are updated and before any deferred
                        // loads are replayed.
                        s_initialized = true;
                        s_initializationRetries = 0;

                        // Replays an interstitial load that arrived before init. The flag is
                        // cleared before calling loadInterstitial, and the stored parameters are
                        // dropped afterwards, so the load runs once.
                        if (s_loadInterstitialAfterInitialization && s_interstitialLoadParameters != null && !s_interstitialLoadParameters.getPlacementId().isEmpty()) {
                            s_loadInterstitialAfterInitialization = false;
                            loadInterstitial(s_interstitialLoadParameters);
                            //no longer need to keep this reference
                            s_interstitialLoadParameters = null;
                        }

                        if (s_loadRewardedVideoAfterInitialization && s_rewardedVideoLoadParameters != null && !s_rewardedVideoLoadParameters.getPlacementId().isEmpty()) {
                            s_loadRewardedVideoAfterInitialization = false;
                            loadRewardedVideo(s_rewardedVideoLoadParameters);
                            //no longer need to keep this reference
                            s_rewardedVideoLoadParameters = null;
                        }
                    }

                    @Override
                    public void onError(final VungleException throwable) {
                        onNetworkSDKInitialised(NETWORK, false, AdapterUtils.timeIntervalInSeconds(startTime));
                        s_initialized = false;

                        // Pre-increment means failures 1 to 7 each schedule a retry and the eighth
                        // consecutive failure gives up, so a fresh count allows at most eight
                        // attempts in total.
                        if (++s_initializationRetries < 8) {
                            final long retryDelayMs = AdapterUtils.calculateExponentialBackoffDelay(s_initializationRetries);
                            Log.e(TAG, "Unable to initialize Vungle SDK: " + throwable.getMessage() + " - Retrying...");
                            // Retry after (retryDelayMs) ms
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            // The retry calls initializeSDK again on the main looper after the
                            // backoff delay. That call queues a new block on the initialisation
                            // helper rather than calling the SDK directly.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initializeSDK(initParameters);
                                }
                            }, retryDelayMs);
                        } else {
                            // After giving up, any deferred load is reported as failed with the
                            // SDK's error message, so the caller that got Requested still receives
                            // an outcome.
                            Log.e(TAG, "Vungle initialization failed.");
                        if (s_loadInterstitialAfterInitialization)
                            onInterstitialFailedToLoad(throwable.getMessage(), s_interstitialLoadParameters.getPlacementId(), NETWORK);
                        if (s_loadRewardedVideoAfterInitialization)
                            onRewardedVideoFailedToLoad(throwable.getMessage(), s_rewardedVideoLoadParameters.getPlacementId(), NETWORK);

                        }
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String placementId) {
                        // no-op
                    }
                });
            }
        });

        return true;
    }

    /**
     * Returns Requested when the SDK call is issued or deferred until init, and returns
     * RequestFailed when the placement is already cached. The actual result is reported later
     * through onInterstitialLoaded or onInterstitialFailedToLoad.
     */
    public static int loadInterstitial(final AdapterLoadParametersCompanion loadParameters) {

        // Before init, the request is stored rather than sent, and onSuccess calls this method
        // again with the same parameters.
        if (!Vungle.isInitialized()) {
            s_loadInterstitialAfterInitialization = true;
            s_interstitialLoadParameters = loadParameters;
            return (AdapterUtils.AdLoadState.Requested.getValue());
        } else if (cachedAds.contains(loadParameters.getPlacementId())) {
            Log.e(TAG, "Vungle can only have one interstitial cached per placement id");
            return (AdapterUtils.AdLoadState.RequestFailed.getValue());
        }
        Vungle.loadAd(loadParameters.getPlacementId(), new LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                // Records the placement id from the request parameters, while the callback reports
                // the id the SDK passes back.
                cachedAds.add(loadParameters.getPlacementId());
                onInterstitialLoaded(id, NETWORK);
            }

            @Override
            public void onError(String id, VungleException exception) {
                onInterstitialFailedToLoad(exception.getLocalizedMessage(), id, NETWORK);
            }
        });
        return (AdapterUtils.AdLoadState.Requested.getValue());
    }

    /**
     * Same flow as loadInterstitial, using the rewarded-video deferral fields and callbacks. It
     * checks the same cachedAds list.
     */
    public static int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters) {

        if (!Vungle.isInitialized()) {
            s_loadRewardedVideoAfterInitialization = true;
            s_rewardedVideoLoadParameters = loadParameters;
            return (AdapterUtils.AdLoadState.Requested.getValue());
        } else if (cachedAds.contains(loadParameters.getPlacementId())) {
            Log.e(TAG, "Vungle can only have one rewarded video cached per placement id");
            return (AdapterUtils.AdLoadState.RequestFailed.getValue());
        }
        Vungle.loadAd(loadParameters.getPlacementId(), new LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                cachedAds.add(loadParameters.getPlacementId());
                onRewardedVideoLoaded(id, NETWORK);
            }

            @Override
            public void onError(String id, VungleException exception) {
                onRewardedVideoFailedToLoad(exception.getLocalizedMessage(), id, NETWORK);
            }
        });
        return (AdapterUtils.AdLoadState.Requested.getValue());
    }

    public static void setCCPADataProtectionPolicy(boolean consent) {
        // A true argument maps to OPTED_IN and false maps to OPTED_OUT.
        Vungle.updateCCPAStatus(consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT);
    }

    public static void setGDPRDataProtectionPolicy(boolean consent) {
        // Uses the same true to OPTED_IN mapping as the CCPA setter, passed along with a consent
        // message version string.
        Vungle.updateConsentStatus(consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");
    }

    public static void setUserId(String userId) {
        // Read when a rewarded video is played, as the prefix of its incentivised custom data. It
        // has no effect on ads already playing.
        s_userId = userId;
    }

    /**
     * Returning true only means playback was queued. The shown, dismissed, clicked and error
     * events arrive later through the callbacks below.
     */
    public static boolean showInterstitial(final AdapterShowParametersCompanion showParameters) {

        if (!Vungle.isInitialized()) {
            Log.e(TAG, "Requesting interstitial show but Vungle SDK isn't initialized!");
            return false;
        } else if (!Vungle.canPlayAd(showParameters.getPlacementId())) {
            Log.e(TAG, "Requesting interstitial show of placement " + showParameters.getPlacementId() + " but placement isn't loaded!");
            return false;
        }

        // Removed before playback starts, so the same placement can be loaded again even while
        // this ad is still playing.
        cachedAds.remove(showParameters.getPlacementId());

        // The SDK play call is made on the Android UI thread through the framework's event queue.
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                Vungle.playAd(showParameters.getPlacementId(), new AdConfig(), new PlayAdCallback() {
                    @Override
                    public void onAdStart(String id) {
                        onInterstitialShown(id, NETWORK);
                    }

                    @Override
                    public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                        // no-op
                    }

                    // The single-argument onAdEnd is the one reported as dismissal. The
                    // three-argument overload above does nothing.
                    @Override
                    public void onAdEnd(String id) {
                        onInterstitialDismissed(id, NETWORK);
                    }

                    @Override
                    public void onAdClick(String id) {
                        onInterstitialClicked(id, NETWORK);
                    }

                    @Override
                    public void onAdRewarded(String id) {
                        //Used for rewarded videos
                    }

                    @Override
                    public void onAdLeftApplication(String id) {
                        // no-op
                    }

                    @Override
                    public void onError(String id, VungleException exception) {
                        onInterstitialFailedToShow(exception.getLocalizedMessage(), id, NETWORK);
                    }

                    @Override
                    public void onAdViewed(String id) {
                        //Not used by Ulam
                    }

                    @Override
                    public void creativeId(String id) {
                        //Not used by Ulam
                    }
                });
            }
        });

        return true;
    }

    /**
     * Same checks and flow as showInterstitial, with rewarded callbacks. It also passes custom
     * data to the SDK before playback.
     */
    public static boolean showRewardedVideo(final AdapterShowParametersCompanion showParameters) {

        if (!Vungle.isInitialized()) {
            Log.e(TAG, "Requesting rewarded video show but Vungle SDK isn't initialized!");
            return false;
        } else if (!Vungle.canPlayAd(showParameters.getPlacementId())) {
            Log.e(TAG, "Requesting rewarded video show of placement " + showParameters.getPlacementId() + " but placement isn't loaded!");
            return false;
        }

        cachedAds.remove(showParameters.getPlacementId());

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // The first custom parameter value is passed as incentivized custom data
                String customData = "";
                try {
                    Map<String, String> customParameters = showParameters.getCustomParameters();
                    // Takes whichever value the map's iterator yields first. An empty map throws
                    // NoSuchElementException, which is caught here, so the custom data stays
                    // empty.
                    customData = customParameters.values().iterator().next();
                } catch (NoSuchElementException e) {
                    Log.e(TAG, "Failed to get customData string from CustomParameters map");
                }
                // Set before playAd so that the incentivised fields apply to this playback.
                Vungle.setIncentivizedFields(getCustomDataString(customData), null, null, null, null);
                Vungle.playAd(showParameters.getPlacementId(), null, new PlayAdCallback() {
                    @Override
                    public void onAdStart(String id) {
                        onRewardedVideoShown(id, NETWORK);
                    }

                    @Override
                    public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                        // no-op
                    }

                    @Override
                    public void onAdEnd(String id) {
                        onRewardedVideoDismissed(id, NETWORK);
                    }

                    @Override
                    public void onAdClick(String id) {
                        onRewardedVideoClicked(id, NETWORK);
                    }

                    @Override
                    public void onAdRewarded(String id) {
                        // The SDK callback gives only the placement id, so an empty string and
                        // zero are passed for the two middle arguments.
                        onRewardedVideoRewarded(id, "", 0, NETWORK);
                    }

                    @Override
                    public void onAdLeftApplication(String id) {
                        // no-op
                    }

                    @Override
                    public void onError(String id, VungleException exception) {
                        onRewardedVideoFailedToShow(exception.getLocalizedMessage(), id, NETWORK);
                    }

                    @Override
                    public void onAdViewed(String id) {
                        //Not used by Ulam
                    }

                    @Override
                    public void creativeId(String id) {
                        //Not used by Ulam
                    }
                });
            }
        });

        return true;
    }
}
