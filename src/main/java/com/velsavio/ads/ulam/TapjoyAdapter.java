/*
 * Connects the Tapjoy SDK to the GenericAdapter callback interface for interstitials and rewarded
 * videos. initializeSDK queues one Tapjoy.connect through NetworkInitialisationHelper. Loads and
 * user IDs that arrive before the connect are parked in static fields and replayed from
 * onConnectSuccess, and failed connects are retried with exponential backoff. Once connected,
 * loads ask Tapjoy for placement content on the Android UI thread. The shared
 * TapjoyPlacementListener routes each Tapjoy callback to the interstitial or rewarded-video path
 * by looking up the placement name in two ID sets. Placements whose content is ready are stored in
 * cachedAds by placement ID, and the show methods take them from there.
 */
package com.velsavio.ads.ulam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velsavio.ads.AdCache;
import com.velsavio.ads.NetworkInitialisationHelper;
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterUtils;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;

import java.util.HashSet;
import java.util.Hashtable;

@SuppressWarnings("FieldCanBeLocal")
public class TapjoyAdapter extends GenericAdapter
{
    /**
     * Holds ready placements by placement ID, filled in onContentReady and read by the show
     * methods. One cache serves both ad types, so the already-cached check in either load method
     * also sees placements of the other type.
     */
    private AdCache<TJPlacement> cachedAds = new AdCache<>();

    /**
     * Placement IDs requested as interstitials. The listener checks this set before the rewarded
     * set to decide which callback family gets a Tapjoy event.
     */
    private HashSet<String> interstitialPlacementIDs = new HashSet<>();
    private HashSet<String> rewardedVideosPlacementIDs = new HashSet<>();

    /**
     * Counts consecutive connect failures, for the backoff delay and the retry limit; reset to
     * zero on the first successful connect.
     */
    private int connectRetries = 0;

    private static boolean s_userGPDRProteced = true;
    private static boolean s_userGPDRConsent = false;

    /**
     * These static flags are shared by every adapter instance and carry state across the
     * asynchronous connect: whether it succeeded, whether a load or user ID came before it, and
     * whether a connect is already queued.
     */
    private static boolean s_initialized = false;
    private static boolean s_loadInterstitialAfterInitialization = false;
    private static boolean s_loadRewardedVideoAfterInitialization = false;
    private static boolean s_setUserIdAfterInitialization = false;
    private static boolean s_isLoggingEnabled = false;
    private static boolean s_hasRunInitOnce = false;

    /**
     * User ID held for onConnectSuccess when setUserId is called before connecting; an empty value
     * is not applied there.
     */
    private static String s_userId = "";

    /**
     * Only the latest early load per ad type is kept, so a second call before the connect replaces
     * the first.
     */
    private static AdapterLoadParametersCompanion s_interstitialLoadParameters = null;
    private static AdapterLoadParametersCompanion s_rewardedVideoLoadParameters = null;

    /**
     * TAG is used for connection logs, and TAPJOY_ADAPTER_TAG for load and show errors.
     */
    private static final String TAG = "MCAds - TapJoyAdapter";
    final String TAPJOY_ADAPTER_TAG = "Tapjoy Adapter";
    final String ERROR_INTERSTITIAL_IS_NULL = "Tried to show a Tapjoy Interstitial but there is none loaded. Load one first.";
    final String ERROR_REWARDED_VIDEO_IS_NULL = "Tried to show a Tapjoy Rewarded Video but there is none loaded. Load one first.";
    final String ERROR_INTERSTITIAL_IS_NOT_READY = "Tried to show a Tapjoy Interstitial but it's not ready yet.";
    final String ERROR_REWARDED_VIDEO_IS_NOT_READY = "Tried to show a Tapjoy Rewarded Video but it's not ready yet.";
    final String ERROR_INTERSTITIAL_ALREADY_CACHED = "Tapjoy can only have one Interstitial cached per placement id.";
    final String ERROR_REWARDED_VIDEO_ALREADY_CACHED = "Tapjoy can only have one rewarded video cached per placement id.";

    /**
     * Network name passed with every callback to identify this adapter.
     */
    private static final String NETWORK = "tapjoy";

    /**
     * Marks the user as outside GDPR and sets the US privacy string to one of two fixed values,
     * chosen by optIn.
     */
    public static void setCCPADataProtectionPolicy(boolean optIn)
    {
        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
        privacyPolicy.setSubjectToGDPR(false);
        privacyPolicy.setUSPrivacy(optIn ? "1YNN" : "1YYN");
    }

    /**
     * Marks the user as subject to GDPR and passes consent as the string 1 or 0.
     */
    public static void setGDPRDataProtectionPolicy(boolean hasConsent)
    {
        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
        privacyPolicy.setSubjectToGDPR(true);
        privacyPolicy.setUserConsent(hasConsent ? "1" : "0");
    }

    /**
     * Stores the flag and forwards it to Tapjoy's debug mode.
     */
    public static void setLoggingDebug(boolean enabled)
    {
        s_isLoggingEnabled = enabled;
        Tapjoy.setDebugEnabled(enabled);
    }

    /**
     * Only clears the GDPR flag; this method does not touch the US privacy string.
     */
    public static void setNoDataProtectionPolicy()
    {
        TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
        privacyPolicy.setSubjectToGDPR(false);
    }

    /**
     * Applies the ID at once when Tapjoy is connected; otherwise stores it for onConnectSuccess to
     * apply.
     */
    public static void setUserId(String userId)
    {
        if (!Tapjoy.isConnected())
        {
            s_userId = userId;
            s_setUserIdAfterInitialization = true;
            return;
        }

        Tapjoy.setUserID(userId);
    }

    /**
     * Always returns true; the connect result is reported later through onNetworkSDKInitialised.
     * Calls after the first do nothing until a connect failure clears s_hasRunInitOnce, which is
     * what lets the backoff retry below run this method again.
     */
    public synchronized boolean initializeSDK(final AdapterInitialisationParametersCompanion initParameters)
    {
        // No connect flags are set; an empty table is passed to Tapjoy.connect.
        final Hashtable connectFlags = new Hashtable();
        final Activity context = Velsavio.getActivity();

        if (!s_hasRunInitOnce)
        {
            s_hasRunInitOnce = true;

            // The connect runs when the helper executes this queued block, not during this call.
            NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable()
            {
                public void run()
                {
                    final long startTime = System.currentTimeMillis();

                    Tapjoy.connect(context, initParameters.getAppKey(), connectFlags, new TJConnectListener()
                    {
                        @Override
                        public void onConnectSuccess()
                        {
                            // Elapsed time is reported in whole seconds by integer division, so
                            // 2500 ms gives 2. It is reported even when a repeated success returns
                            // early below.
                            onNetworkSDKInitialised(NETWORK, true, (System.currentTimeMillis() - startTime) / 1000);

                            // Guards the post-connect setup so it runs only once, even if success
                            // is signalled again.
                            if (s_initialized) { return; }

                            Tapjoy.setActivity(context);
                            s_initialized = true;
                            connectRetries = 0;

                            // Replays work that arrived before the connect. Each pending flag and
                            // its parameters are cleared after use so nothing is replayed twice.
                            if (s_setUserIdAfterInitialization && !s_userId.isEmpty())
                            {
                                Tapjoy.setUserID(s_userId);
                                s_setUserIdAfterInitialization = false;
                            }
                            // loadInterstitial now sees Tapjoy connected, so it takes the normal
                            // request path instead of parking the parameters again.
                            if (s_loadInterstitialAfterInitialization && (s_interstitialLoadParameters != null) && !s_interstitialLoadParameters.getPlacementId().isEmpty())
                            {
                                loadInterstitial(s_interstitialLoadParameters);
                                s_loadInterstitialAfterInitialization = false;
                                s_interstitialLoadParameters = null;
                            }
                            if (s_loadRewardedVideoAfterInitialization && (s_rewardedVideoLoadParameters != null) && !s_rewardedVideoLoadParameters.getPlacementId().isEmpty())
                            {
                                loadRewardedVideo(s_rewardedVideoLoadParameters);
                                s_loadRewardedVideoAfterInitialization = false;
                                s_rewardedVideoLoadParameters = null;
                            }
                        }

                        @Override
                        public void onConnectFailure()
                        {
                            onNetworkSDKInitialised(NETWORK, false, AdapterUtils.timeIntervalInSeconds(startTime));
                            s_initialized = false;
                            // Clearing s_hasRunInitOnce is needed, or the delayed initializeSDK
                            // call would skip the connect block.
                            s_hasRunInitOnce = false;
                            connectRetries++;

                            // The first failure sets the count to 1 and retries, and retries go on
                            // through the seventh failure. The eighth failure gives up, so at most
                            // eight connect attempts are made.
                            if (connectRetries < 8)
                            {
                                Log.e(TAG, "Tapjoy connect failed - Reconnecting...");

                                // The delay grows with the retry count as computed by
                                // AdapterUtils, and the retry is posted to the main thread's
                                // Looper.
                                final long backOffDelay = AdapterUtils.calculateExponentialBackoffDelay(connectRetries);
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        initializeSDK(initParameters);
                                    }
                                }, backOffDelay);
                            }
                            else
                            {
                                Log.e(TAG, "Tapjoy connect failed");
                                // After the last attempt, any load still waiting for the connect
                                // is reported as failed with its parked placement ID.
                                if (s_loadInterstitialAfterInitialization)
                                {
                                    onInterstitialFailedToLoad("Failed to initialize the Tapjoy SDK", s_interstitialLoadParameters.getPlacementId(), NETWORK);
                                }
                                if (s_loadRewardedVideoAfterInitialization)
                                {
                                    onRewardedVideoFailedToLoad("Failed to initialize the Tapjoy SDK", s_rewardedVideoLoadParameters.getPlacementId(), NETWORK);
                                }
                            }
                        }
                    });
                }
            });
        }

        return true;
    }

    /**
     * Returns Requested both when the request is parked until the connect and when it is sent; the
     * load result arrives later through the listener callbacks.
     */
    public int loadInterstitial(final AdapterLoadParametersCompanion loadParameters)
    {
        if (!Tapjoy.isConnected())
        {
            s_loadInterstitialAfterInitialization = true;
            s_interstitialLoadParameters = loadParameters;
            return AdapterUtils.AdLoadState.Requested.getValue();
        }

        // Refuses a second load for a placement that already has a ready ad in cachedAds,
        // returning RequestFailed.
        if (cachedAds.hasAds(loadParameters.getPlacementId()))
        {
            Log.e(TAPJOY_ADAPTER_TAG, ERROR_INTERSTITIAL_ALREADY_CACHED);
            return AdapterUtils.AdLoadState.RequestFailed.getValue();
        }

        // The ID must be recorded before content is requested, so the listener can route this
        // placement's callbacks to the interstitial path.
        interstitialPlacementIDs.add(loadParameters.getPlacementId());

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
        {
            @Override
            public void run()
            {
                // Tapjoy placements are fetched and requested on the Android UI thread, and the
                // shared adListener receives every result.
                Tapjoy.getPlacement(loadParameters.getPlacementId(), adListener).requestContent();
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    /**
     * Same flow as loadInterstitial, but it parks into the rewarded-video fields and records the
     * ID in rewardedVideosPlacementIDs.
     */
    public int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters)
    {
        if (!Tapjoy.isConnected())
        {
            s_loadRewardedVideoAfterInitialization = true;
            s_rewardedVideoLoadParameters = loadParameters;
            return AdapterUtils.AdLoadState.Requested.getValue();
        }

        if (cachedAds.hasAds(loadParameters.getPlacementId()))
        {
            Log.e(TAPJOY_ADAPTER_TAG, ERROR_REWARDED_VIDEO_ALREADY_CACHED);
            return AdapterUtils.AdLoadState.RequestFailed.getValue();
        }

        rewardedVideosPlacementIDs.add(loadParameters.getPlacementId());

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
        {
            @Override
            public void run()
            {
                Tapjoy.getPlacement(loadParameters.getPlacementId(), adListener).requestContent();
            }
        });

        return AdapterUtils.AdLoadState.Requested.getValue();
    }

    /**
     * Returns true once showContent is queued on the UI thread, before the ad is actually
     * displayed; onContentShow confirms the display. Returns false when no placement is cached for
     * the ID or its content is not ready.
     */
    public boolean showInterstitial(AdapterShowParametersCompanion showParameters)
    {
        final TJPlacement interstitialAd = cachedAds.popAd(showParameters.getPlacementId());

        if (interstitialAd == null)
        {
            Log.e(TAPJOY_ADAPTER_TAG, ERROR_INTERSTITIAL_IS_NULL);
            return false;
        }

        if (interstitialAd.isContentReady())
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    interstitialAd.showContent();
                }
            });
            return true;
        }

        Log.e(TAPJOY_ADAPTER_TAG, ERROR_INTERSTITIAL_IS_NOT_READY);
        return false;
    }

    /**
     * Same flow as showInterstitial for a rewarded video; the reward itself arrives through
     * onRewardRequest.
     */
    public boolean showRewardedVideo(AdapterShowParametersCompanion showParameters)
    {
        final TJPlacement rewardedVideoAd = cachedAds.popAd(showParameters.getPlacementId());

        if (rewardedVideoAd == null)
        {
            Log.e(TAPJOY_ADAPTER_TAG, ERROR_REWARDED_VIDEO_IS_NULL);
            return false;
        }

        if (rewardedVideoAd.isContentReady())
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    rewardedVideoAd.showContent();
                }
            });
            return true;
        }

        Log.e(TAPJOY_ADAPTER_TAG, ERROR_REWARDED_VIDEO_IS_NOT_READY);
        return false;
    }


    /**
     * One listener instance serves every placement of both types and tells them apart only by
     * placement name.
     */
    TapjoyPlacementListener adListener = new TapjoyPlacementListener();

    private class TapjoyPlacementListener implements TJPlacementListener
    {
        private final String ERROR_NO_INVENTORY_INTERSTITIAL = "Tapjoy does not have Ad Inventory for this Interstitial";
        private final String ERROR_NO_INVENTORY_REWARDED_VIDEO = "Tapjoy does not have Ad Inventory for this Rewarded Video";

        /**
         * A successful request without available content counts as no inventory. When content is
         * available nothing happens here, because caching waits for onContentReady.
         */
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement)
        {
            if (!tjPlacement.isContentAvailable())
            {
                if (interstitialPlacementIDs.contains(tjPlacement.getName()))
                {
                    onInterstitialFailedToLoad(ERROR_NO_INVENTORY_INTERSTITIAL, tjPlacement.getName(), NETWORK);
                }
                else if (rewardedVideosPlacementIDs.contains(tjPlacement.getName()))
                {
                    onRewardedVideoFailedToLoad(ERROR_NO_INVENTORY_REWARDED_VIDEO, tjPlacement.getName(), NETWORK);
                }
            }
        }

        /**
         * Forwards the Tapjoy error message as the failure reason; a placement in neither set is
         * ignored.
         */
        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError)
        {
            if (interstitialPlacementIDs.contains(tjPlacement.getName()))
            {
                onInterstitialFailedToLoad(tjError.message, tjPlacement.getName(), NETWORK);
            }
            else if (rewardedVideosPlacementIDs.contains(tjPlacement.getName()))
            {
                onRewardedVideoFailedToLoad(tjError.message, tjPlacement.getName(), NETWORK);
            }
        }

        /**
         * This is the only place a placement is stored in cachedAds, so the show methods find an
         * ad only after this callback.
         */
        @Override
        public void onContentReady(TJPlacement tjPlacement)
        {
            if (interstitialPlacementIDs.contains(tjPlacement.getName()))
            {
                cachedAds.storeAd(tjPlacement.getName(), tjPlacement);
                onInterstitialLoaded(tjPlacement.getName(), NETWORK);
            }
            else if (rewardedVideosPlacementIDs.contains(tjPlacement.getName()))
            {
                cachedAds.storeAd(tjPlacement.getName(), tjPlacement);
                onRewardedVideoLoaded(tjPlacement.getName(), NETWORK);
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement)
        {
            if (interstitialPlacementIDs.contains(tjPlacement.getName()))
            {
                onInterstitialShown(tjPlacement.getName(), NETWORK);
            }
            else if (rewardedVideosPlacementIDs.contains(tjPlacement.getName()))
            {
                onRewardedVideoShown(tjPlacement.getName(), NETWORK);
            }
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement)
        {
            if (interstitialPlacementIDs.contains(tjPlacement.getName()))
            {
                onInterstitialDismissed(tjPlacement.getName(), NETWORK);
            }
            else if (rewardedVideosPlacementIDs.contains(tjPlacement.getName()))
            {
                onRewardedVideoDismissed(tjPlacement.getName(), NETWORK);
            }
        }

        /**
         * Purchase requests are not forwarded.
         */
        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId)
        {
        }

        /**
         * Unlike the other callbacks, this one forwards without checking the ID sets, passing
         * along the string and integer Tapjoy supplies with the request.
         */
        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity)
        {
            onRewardedVideoRewarded(tjPlacement.getName(), itemId, quantity, NETWORK);
        }

        /**
         * Click events use the same routing as the other callbacks, checking the interstitial set
         * first.
         */
        @Override
        public void onClick(TJPlacement tjPlacement)
        {
            if (interstitialPlacementIDs.contains(tjPlacement.getName()))
            {
                onInterstitialClicked(tjPlacement.getName(), NETWORK);
            }
            else if (rewardedVideosPlacementIDs.contains(tjPlacement.getName()))
            {
                onRewardedVideoClicked(tjPlacement.getName(), NETWORK);
            }
        }
    }
}
