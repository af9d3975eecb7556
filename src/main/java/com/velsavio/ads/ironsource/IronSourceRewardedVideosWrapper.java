/*
 * Bridges the IronSource rewarded-video SDK to native code: each SDK callback is forwarded to a
 * static native method, always with the placeholder network name "UNKNOWN". init attaches the
 * single shared listener on the Android UI thread, and load and show are the calls the game makes
 * afterwards. load only answers once IronSourceWrapper reports the SDK as initialized, so
 * IronSourceWrapper.initialize must run first. The listener's availability callback also triggers
 * the native SDK-initialized notification.
 */
package com.velsavio.ads.ironsource;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.HashMap;

public class IronSourceRewardedVideosWrapper
{
    /**
     * Set once by init and never cleared, so any later init call returns true without registering
     * the listener again.
     */
    private static boolean initialized;

    /**
     * One listener instance is shared by the SDK and by init, which calls it directly to replay an
     * availability that already exists.
     */
    private static IronSourceRewardedVideoListener listener = new IronSourceRewardedVideoListener();
    private static final String TAG = "IronSourceRewardedVideosWrapper";
    /**
     * The callbacks handled here carry no network name, so every forwarded event uses this fixed
     * value.
     */
    private static final String UNKNOWN_NETWORK = "UNKNOWN";

    private static class IronSourceRewardedVideoListener implements RewardedVideoListener
    {
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean hasAvailabeAd) {
            // The native initialized callback fires before the availability notice, and it fires
            // on every change to available, not only the first.
            if (hasAvailabeAd)
              IronSourceRewardedVideosWrapper.callSDKInitializedCallback();
            IronSourceRewardedVideosWrapper.onRewardedVideoHasChangedAvailability(UNKNOWN_NETWORK, hasAvailabeAd);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            IronSourceRewardedVideosWrapper.onRewardedVideoDidStart(UNKNOWN_NETWORK);
        }

        @Override
        public void onRewardedVideoAdEnded() {
            IronSourceRewardedVideosWrapper.onRewardedVideoDidEnd(UNKNOWN_NETWORK);
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // A reward with a null placement is dropped without reaching native code.
            if (placement != null)
            {
                IronSourceRewardedVideosWrapper.onDidReceiveRewardForPlacement(
                    UNKNOWN_NETWORK,
                    placement.getPlacementName(),
                    placement.getRewardName(),
                    placement.getRewardAmount()
                );
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            IronSourceRewardedVideosWrapper.onRewardedVideoDidFailToShowWithError(UNKNOWN_NETWORK, ironSourceError.getErrorMessage());
        }

        @Override
        public void onRewardedVideoAdOpened() {
            IronSourceRewardedVideosWrapper.onRewardedVideoDidOpen(UNKNOWN_NETWORK);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            IronSourceRewardedVideosWrapper.onRewardedVideoDidClose(UNKNOWN_NETWORK);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            IronSourceRewardedVideosWrapper.onRewardedVideoDidClick(UNKNOWN_NETWORK, placement.getPlacementName());
        }
    }

    private static native void onRewardedVideoHasChangedAvailability(String networkName, boolean available);

    private static native void onRewardedVideoDidStart(String networkName);

    private static native void onRewardedVideoDidEnd(String networkName);

    private static native void onRewardedVideoDidClose(String networkName);

    private static native void onRewardedVideoDidOpen(String networkName);

    private static native void onRewardedVideoDidClick(String networkName, String placementId);

    private static native void onDidReceiveRewardForPlacement(String networkName, String placementId, String rewardName, int rewardAmount);

    private static native void onRewardedVideoDidFailToShowWithError(String networkName, String errorMessage);

    private static native void callSDKInitializedCallback();

    /**
     * Requests nothing from the SDK: it returns false while the core wrapper is uninitialized,
     * otherwise the SDK's current rewarded-video availability.
     */
    public static boolean load(final String placementId)
    {
        if (!IronSourceWrapper.sdkInitialized()) {
            Log.e(TAG, "IronSource SDK is not initialized! Initialize it before loading an ad.");
            return false;
        }

        return IronSource.isRewardedVideoAvailable();
    }

    public static void show(final String placementId, final HashMap<String, String> customParameters, final String dynamicUserId)
    {
        // All SDK calls for showing are queued onto the Android UI thread, so show returns before
        // the ad appears.
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing first keeps server parameters from an earlier show from carrying over
                // into this one.
                IronSource.clearRewardedVideoServerParameters();
                IronSource.setRewardedVideoServerParameters(customParameters);
                IronSource.setDynamicUserId(dynamicUserId);
                IronSource.showRewardedVideo(placementId);
            }
        });
    }

    /**
     * Synchronized so concurrent callers set the flag only once; the flag is set before the queued
     * work runs, so true means setup was queued, not finished.
     */
    public static synchronized boolean init(final String appToken)
    {
        if (initialized)
            return true;

        initialized = true;

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
        {
            @Override
            public void run()
            {

                IronSource.setRewardedVideoListener(listener);
                // An ad may already be available before the listener is attached, so availability
                // is replayed through the listener to raise the native callbacks.
                if (IronSource.isRewardedVideoAvailable())
                    listener.onRewardedVideoAvailabilityChanged(true);
            }
        });

        return true;
    }
}
