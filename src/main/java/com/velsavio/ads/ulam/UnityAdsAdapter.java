/*
 * Connects the app's generic ad layer to the Unity Ads SDK for interstitial and rewarded video
 * ads, keeping all state in static fields shared across calls. initializeSDK queues SDK start-up
 * with NetworkInitialisationHelper. The nested listener then reports the outcome, retries failures
 * on the main thread with exponential backoff, and replays any load that arrived before start-up
 * finished. Load methods either defer themselves until that point or ask the SDK to load, and
 * forward the SDK's load callbacks to the inherited handlers. Show methods first require the SDK
 * to report itself initialized, write player metadata, then post the show call to the Android UI
 * thread and turn each show callback into the matching inherited event.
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
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.ads.metadata.PlayerMetaData;

import java.util.HashSet;
import java.util.NoSuchElementException;

public class UnityAdsAdapter extends GenericAdapter {

    private static final String LOG_TAG = "MCAds - Unity Adapter";
    /**
     * Network tag passed with every event forwarded to the inherited handlers and with each
     * initialization report.
     */
    private static final String NETWORK = "unityads";
    private static final String NO_ADS_ERROR_MESSAGE = "No ads preloaded by Unity";
    private static final String SDK_ALREADY_INITIALIZED_WARNING = "UnityAds SDK is already initialized, will ignore this call";
    private static final String INTERSTITIAL_AD_LOAD_FAIL_ERROR = "Couldn't load an Interstitial Ad for UnityAds";
    private static final String INTERSTITIAL_SHOW_FAIL_ERROR = "UnityAds Interstitial Failed to show";
    private static final String INTERSTITIAL_NOT_AVAILABLE_ERROR = "Unity Ads Interstitial not available yet!";
    private static final String REWARDED_VIDEO_AD_LOAD_FAIL_ERROR = "Couldnt't load a Rewarded Video Ad for UnityAds";
    private static final String REWARDED_VIDEO_SHOW_FAIL_ERROR = "UnityAds Rewarded Video Failed to show";
    private static final String REWARDED_VIDEO_NOT_AVAILABLE_ERROR = "Unity Ads Rewarded Video not available yet!";
    private static final String GDPR_CONSENT = "gdpr.consent";

    // cached placement ids per ad format in use
    private static HashSet<String> s_interstitialPlacementIds = new HashSet<>();
    /**
     * Checked by the load methods: a placement id already in the matching set makes the load
     * return RequestFailed without reaching the SDK.
     */
    private static HashSet<String> s_rewardedVideoPlacementIds = new HashSet<>();
    // shared Unity utilities
    private static long initStartTime;
    /**
     * Set only by the initialization listener; while it is false, load requests are stored for
     * replay instead of reaching the SDK. Shows check UnityAds.isInitialized() instead of this
     * flag.
     */
    private static boolean s_hasInitializedSDK = false;
    /**
     * Counts consecutive failed initialization attempts and is reset to zero on success.
     */
    private static int s_initializationRetries = 0;
    /**
     * Sent as part of the player server id when a rewarded video is shown; it stays empty until
     * setUserId is called.
     */
    private static String s_userId = "";
    // initialization listener
    private static UnityAdsInitializationListener s_initializationListener;
    // interstitial members
    private static boolean s_loadInterstitialAfterInitialization = false;
    /**
     * Holds only the most recent interstitial load requested before initialization; a later
     * deferred request replaces an earlier one, and the replaced one gets no callback.
     */
    private static AdapterLoadParametersCompanion s_interstitialLoadParameters;
    // rewarded video members
    private static boolean s_loadRewardedVideoAfterInitialization = false;
    private static AdapterLoadParametersCompanion s_rewardedVideoLoadParameters;

    ////////////////////////////////////////////////////////////////////////////
    // Initialisation
    ////////////////////////////////////////////////////////////////////////////

    private static class UnityAdsInitializationListener implements IUnityAdsInitializationListener {
        /**
         * Static, so each constructor call overwrites it; the backoff retry reads it to initialize
         * again with the same key.
         */
        private static String appkey;

        public UnityAdsInitializationListener(String appkey) {
            UnityAdsInitializationListener.appkey = appkey;
        }

        @Override
        public void onInitializationComplete() {
            // Reports success with the seconds since initStartTime, which is reset before each
            // attempt, so the time covers the last attempt only.
            onNetworkSDKInitialised(NETWORK, true, AdapterUtils.timeIntervalInSeconds(initStartTime));
            // Must be set before the deferred loads below run, or loadInterstitial and
            // loadRewardedVideo would take their deferral branch again and store the request
            // instead of loading it.
            s_hasInitializedSDK = true;
            s_initializationRetries = 0;

            // check if we have any ad format loads scheduled after initialization
            if (s_loadInterstitialAfterInitialization && s_interstitialLoadParameters != null && !s_interstitialLoadParameters.getPlacementId().isEmpty()) {
                // A deferred request whose placement id is empty is not replayed, and its flag
                // stays set.
                loadInterstitial(s_interstitialLoadParameters);
                s_loadInterstitialAfterInitialization = false;
                s_interstitialLoadParameters = null;
            }

            if (s_loadRewardedVideoAfterInitialization && s_rewardedVideoLoadParameters != null && !s_rewardedVideoLoadParameters.getPlacementId().isEmpty()) {
                loadRewardedVideo(s_rewardedVideoLoadParameters);
                s_loadRewardedVideoAfterInitialization = false;
                s_rewardedVideoLoadParameters = null;
            }
        }

        @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
            onNetworkSDKInitialised(NETWORK, false, AdapterUtils.timeIntervalInSeconds(initStartTime));
            s_hasInitializedSDK = false;

            // retry initialization using exponential backoff
            if (++s_initializationRetries < 8) {
                // The counter is incremented before the test, so failures 1 to 7 schedule a retry
                // and the eighth gives up: at most seven retries, eight attempts in total.
                Log.e(LOG_TAG, "UnityAds initialization failed: " + error.toString() + ": " + message + " - Retrying...");

                // calculate the time for the next retry
                final long backoffDelay = AdapterUtils.calculateExponentialBackoffDelay(s_initializationRetries);
                // The retry is posted to the main looper after backoffDelay milliseconds, computed
                // by AdapterUtils from the current retry count.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        initStartTime = System.currentTimeMillis();
                        // Passes the same listener instance again, so this callback handles the
                        // retry's outcome and the retry count carries on.
                        UnityAds.initialize(Velsavio.getActivity().getApplicationContext(), UnityAdsInitializationListener.appkey, s_initializationListener);
                    }
                }, backoffDelay);
            } else {
                // After the last retry fails, a pending deferred load is reported as failed with
                // the SDK error text; the pending flags and parameters are left as they are.
                Log.e(LOG_TAG, "UnityAds initialization failed.");

                if (s_loadInterstitialAfterInitialization) {
                    onInterstitialFailedToLoad(error.toString(), s_interstitialLoadParameters.getPlacementId(), NETWORK);
                }

                if (s_loadRewardedVideoAfterInitialization) {
                    onRewardedVideoFailedToLoad(error.toString(), s_rewardedVideoLoadParameters.getPlacementId(), NETWORK);
                }
            }
        }
    }

    /**
     * Returns true in both branches, meaning initialization was started or already done, not that
     * it succeeded. The flag stays false until the SDK callback, so each call made before then
     * queues another initialization block.
     */
    public static synchronized boolean initializeSDK(final AdapterInitialisationParametersCompanion initParameters) {
        if (s_hasInitializedSDK) {
            Log.d(LOG_TAG, SDK_ALREADY_INITIALIZED_WARNING);
            return true;
        }

        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable() {
            @Override
            public void run() {
                // The start time is taken just before initialize, so the reported duration covers
                // only the SDK start-up.
                initStartTime = System.currentTimeMillis();
                // Kept in a static field so the backoff retry can hand the same listener back to
                // the SDK.
                s_initializationListener = new UnityAdsInitializationListener(initParameters.getAppKey());
                UnityAds.initialize(Velsavio.getActivity().getApplicationContext(), initParameters.getAppKey(), s_initializationListener);
            }
        });

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Common methods
    ////////////////////////////////////////////////////////////////////////////

    private static void setServerSideParameters(String userId, String customParameters, boolean state) {
        // Writes the player server id. With state true, userId "42" and customParameters "abc", it
        // becomes "RV_42___SEP___abc". With state false, it is set to an empty string.
        PlayerMetaData playerMetaData = new PlayerMetaData(Velsavio.getActivity());
        playerMetaData.setServerId(state ? "RV_" + userId + "___SEP___" + customParameters : "");
        playerMetaData.commit();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Protection Policy
    ////////////////////////////////////////////////////////////////////////////

    public static void setCCPADataProtectionPolicy(boolean consent) {
        MetaData metaData = new MetaData(Velsavio.getActivity());
        // The argument is written unchanged as the boolean value of the "privacy.consent" key and
        // committed right away.
        metaData.set("privacy.consent", consent);
        metaData.commit();
    }

    public static void setGDPRDataProtectionPolicy(boolean consent) {
        MetaData metaData = new MetaData(Velsavio.getActivity());
        // Same pattern as the CCPA setter, under the GDPR_CONSENT key.
        metaData.set(GDPR_CONSENT, consent);
        metaData.commit();
    }

    public static void setLoggingDebug(boolean state) {
    }

    ////////////////////////////////////////////////////////////////////////////
    // Interstitial
    ////////////////////////////////////////////////////////////////////////////

    public static int loadInterstitial(final AdapterLoadParametersCompanion loadParameters) {
        // hold on interstitial loads until unity is initialized or fail load if already requested
        if (!s_hasInitializedSDK) {
            // Before initialization, the request is stored for the listener to replay and reported
            // as Requested, the same code as a real load. Its outcome arrives later through the
            // load callbacks or, after the last retry fails, through a failure callback.
            s_loadInterstitialAfterInitialization = true;
            s_interstitialLoadParameters = loadParameters;

            return AdapterUtils.AdLoadState.Requested.getValue();
        } else if (s_interstitialPlacementIds.contains(loadParameters.getPlacementId())) {
            // A placement id already in the set is refused at once with RequestFailed and no
            // callback.
            Log.e(LOG_TAG, "UnityAds can only have one interstitial cached per placement id.");
            return AdapterUtils.AdLoadState.RequestFailed.getValue();
        }

        // On failure the SDK gives the placement id, an error code and a message; the message and
        // placement id are passed on and the error code is dropped.
        UnityAds.load(loadParameters.getPlacementId(), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                onInterstitialLoaded(placementId, NETWORK);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsError, String message) {
                onInterstitialFailedToLoad(message, placementId, NETWORK);
            }
        });

        // Requested only means the load was handed to the SDK; the result arrives through the
        // listener above.
        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    public static boolean showInterstitial(final AdapterShowParametersCompanion showParameters) {
        // check if Unity is initialized before showing the ad
        if (!UnityAds.isInitialized()) {
            // Relies on the SDK's own initialized state rather than s_hasInitializedSDK.
            Log.d(LOG_TAG, INTERSTITIAL_NOT_AVAILABLE_ERROR);
            return false;
        }

        // Clears the server id, since an earlier rewarded video show leaves its user id and custom
        // data set.
        setServerSideParameters("", "", false);

        // The show call is queued on the Android UI thread, so the true returned below only means
        // it was queued; success or failure comes through the show callbacks.
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                UnityAds.show(Velsavio.getActivity(), showParameters.getPlacementId(), new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
                        onInterstitialFailedToShow(message, placementId, NETWORK);
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                        onInterstitialShown(placementId, NETWORK);
                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {
                        onInterstitialClicked(placementId, NETWORK);
                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                        // Dismissal is reported for every completion state, whether completed or
                        // skipped.
                        onInterstitialDismissed(placementId, NETWORK);
                    }
                });
            }
        });

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Rewarded Video
    ////////////////////////////////////////////////////////////////////////////

    public static void setUserId(String userId) {
        // Read at show time, so it must be set before showRewardedVideo for the user id to appear
        // in the server id.
        s_userId = userId;
    }

    public static int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters) {
        // hold on rewarded video loads until unity is initialized or fail load if already requested
        if (!s_hasInitializedSDK) {
            // As with interstitials, only the latest deferred request is kept until
            // initialization.
            s_loadRewardedVideoAfterInitialization = true;
            s_rewardedVideoLoadParameters = loadParameters;

            return AdapterUtils.AdLoadState.Requested.getValue();
        } else if (s_rewardedVideoPlacementIds.contains(loadParameters.getPlacementId())) {
            Log.e(LOG_TAG, "UnityAds can only have one rewarded video cached per placement id.");
            return AdapterUtils.AdLoadState.RequestFailed.getValue();
        }

        UnityAds.load(loadParameters.getPlacementId(), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                onRewardedVideoLoaded(placementId, NETWORK);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsError, String message) {
                // Same argument mapping as the interstitial load listener: message first, then
                // placement id.
                onRewardedVideoFailedToLoad(message, placementId, NETWORK);
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    public static boolean showRewardedVideo(final AdapterShowParametersCompanion showParameters) {
        // check if Unity is initialized before showing the ad
        if (!UnityAds.isInitialized()) {
            Log.d(LOG_TAG, REWARDED_VIDEO_NOT_AVAILABLE_ERROR);
            return false;
        }

        String customDataString = "";
        try {
            // Only the first value from the map's iterator is used. An empty map throws
            // NoSuchElementException, which is caught here, so the custom part of the server id
            // stays empty.
            customDataString = showParameters.getCustomParameters().values().iterator().next();
        } catch (NoSuchElementException er) {
            Log.e(LOG_TAG, "Failed to get customData string from CustomParameters map");
        }

        // Unlike interstitials, the server id is filled from the stored user id and the custom
        // data before the show is queued.
        setServerSideParameters(s_userId, customDataString, true);

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                UnityAds.show(Velsavio.getActivity(), showParameters.getPlacementId(), new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
                        onRewardedVideoFailedToShow(message, placementId, NETWORK);
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {
                        onRewardedVideoShown(placementId, NETWORK);
                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {
                        onRewardedVideoClicked(placementId, NETWORK);
                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                        // Dismissal is reported before the reward, and the reward only when the
                        // SDK reports COMPLETED, so a skipped video is dismissed without a reward.
                        // The reward passes an empty name and amount 0.
                        onRewardedVideoDismissed(placementId, NETWORK);
                        if (unityAdsShowCompletionState.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                            onRewardedVideoRewarded(placementId, "", 0, NETWORK);
                        }
                    }
                });
            }
        });

        return true;
    }
}
