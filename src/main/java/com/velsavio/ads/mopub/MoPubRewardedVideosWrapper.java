/*
 * Connects the MoPub rewarded-video SDK to native code. init installs one SDK listener on the UI
 * thread. load and show queue their SDK calls onto the UI thread and send precondition failures
 * straight to the matching native callbacks. The listener forwards each SDK event to a native
 * method, and every event carries a network label. findNetworkName derives that label by reading
 * the SDK manager's private fields, fetching the ad unit's custom event and matching its class.
 * init sets the static flag and settings array; load passes the array to the SDK and also needs
 * MoPubWrapper to report itself initialized when the queued task runs.
 */
package com.velsavio.ads.mopub;

import android.util.Log;

import com.velsavio.ads.TapjoyHelper;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedPlayable;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

public class MoPubRewardedVideosWrapper
{
    private static final String TAG = MoPubRewardedVideosWrapper.class.getSimpleName();

    /**
     * Label for failures raised by this wrapper itself and for ads served by MoPub's own classes.
     */
    private static final String MOPUB_NETWORK = "MoPub";
    /**
     * Label used whenever reflection or class matching cannot decide the network.
     */
    private static final String UNKNOWN_NETWORK = "UNKNOWN";

    /**
     * Guards init so the listener and helper are queued at most once per process.
     */
    private static boolean initialized = false;
    /**
     * Passed to every load request.
     */
    private static MediationSettings[] mediationSettings = null;

    /**
     * The return value says whether rewarded videos can be used on this device, not whether setup
     * has finished.
     */
    public synchronized static boolean init()
    {
        if (initialized)
        {
            // A repeat call only repeats the API check and queues nothing.
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
        }

        // Set before the API level check; on API below 16 every call returns false.
        initialized = true;
        // An empty array means no per-network mediation settings go with load requests.
        mediationSettings = new MediationSettings[0];

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // The listener and helper are set up later on the UI thread, so true means the work is
            // queued, not done.
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    MoPubRewardedVideos.setRewardedVideoListener(new MoPubWrapperRewardedVideoListener());

                    TapjoyHelper.init();
                }
            });
            return true;
        }

        return false;
    }

    public static void load(final String adUnitId, final String keywords, final String customerId)
    {
        // Rewarded videos are only used on API 16 and later; older versions get a load failure.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    // This check runs inside the queued task, so it reflects MoPub's state when
                    // the task runs, not when load was called.
                    if (!MoPubWrapper.isInitialized()) {
                        MoPubRewardedVideosWrapper.onRewardedVideoLoadFailure(adUnitId, MOPUB_NETWORK, "MoPub SDK is not initialized! Initialize it before loading an ad.");
                        return;
                    }
                    // Only keywords and the customer id are set; the two middle request fields
                    // stay null.
                    MoPubRewardedVideoManager.RequestParameters loadParameters = new MoPubRewardedVideoManager.RequestParameters(keywords, null, null, customerId);
                    MoPubRewardedVideos.loadRewardedVideo(adUnitId, loadParameters, mediationSettings);
                }
            });
        }
        else {
            onRewardedVideoLoadFailure(adUnitId, MOPUB_NETWORK, "Unable to show Ads in this SDK version.");
        }
    }

    public static void show(final String adUnitId, final String customData)
    {
        // Rewarded videos are only used on API 16 and later; older versions get a playback error.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    if (!MoPubWrapper.isInitialized()) {
                        MoPubRewardedVideosWrapper.onRewardedVideoPlaybackError(adUnitId, MOPUB_NETWORK, "MoPub SDK is not initialized! Initialize it before showing an ad.");
                        return;
                    }

                    // Without a cached ad, the failure names the network found by reflection and
                    // uses the SDK's VIDEO_NOT_AVAILABLE code text.
                    if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                        MoPubRewardedVideos.showRewardedVideo(adUnitId, customData);
                    } else {
                        MoPubRewardedVideosWrapper.onRewardedVideoPlaybackError(
                                adUnitId,
                                findNetworkName(adUnitId),
                                MoPubErrorCode.VIDEO_NOT_AVAILABLE.toString()
                        );
                    }
                }
            });
        }
        else {
            onRewardedVideoPlaybackError(adUnitId, MOPUB_NETWORK, "Unable to show Ads in this SDK version.");
        }
    }

    /**
     * Finds the manager instance in a field of its own type, then a RewardedAdData field on it,
     * and calls its private getCustomEvent for the ad unit. A failure on any field is logged and
     * the scan moves on.
     */
    private static String findNetworkName(String adUnitId)
    {
        // Early bail-out if we can't even find the main MoPub data class.
        Object rewardedVideoManager = null;
        // The same field array serves both scans.
        final Field[] fields = MoPubRewardedVideoManager.class.getDeclaredFields();
        for (final Field field : fields)
        {
            try
            {
                // Needed because the SDK's fields are not public.
                field.setAccessible(true);
                if (field.getType().getSimpleName().equals("MoPubRewardedVideoManager"))
                {
                    // Passing null reads a static field, so only a static singleton field yields
                    // the instance.
                    rewardedVideoManager = field.get(null);
                    break;
                }
            }
            catch (final Exception e) { Log.e(TAG, e.toString()); }
        }

        if (rewardedVideoManager == null)
        {
            return UNKNOWN_NETWORK;
        }

        // Find the custom event registered for this ad unit; its class tells the network.
        Object sourceObject = null;
        for (final Field field : fields)
        {
            try
            {
                field.setAccessible(true);
                if (field.getType().getSimpleName().equals("RewardedAdData"))
                {
                    Object rewardedAdData = field.get(rewardedVideoManager);
                    Method getCustomEvent = rewardedAdData.getClass().getDeclaredMethod("getCustomEvent", String.class);
                    getCustomEvent.setAccessible(true);
                    // This is null when no custom event is registered for the ad unit.
                    sourceObject = getCustomEvent.invoke(rewardedAdData, adUnitId);
                    break;
                }
            }
            catch (final Exception e) { Log.e(TAG, e.toString()); }
        }

        // Dig the network name out of the source object.
        try
        {
            // A null source object makes the overload throw, and the catch below turns that into
            // the unknown label.
            return findNetworkName(sourceObject);
        }
        catch (Throwable t)
        {
            Log.d(TAG, "Unable to deduce network name", t);
        }

        return UNKNOWN_NETWORK;
    }

    /**
     * Checks the object's type first. For a CustomEventRewardedVideo, the lowercased simple class
     * name is tested against substrings in a fixed order, and the first match wins. For example, a
     * class named FooMraidRewardedVideo becomes foomraidrewardedvideo, matches no earlier
     * substring, and hits mraid, giving the MoPub label.
     */
    private static String findNetworkName(Object customEvent) throws Exception
    {
        final String className = customEvent.getClass().getSimpleName().toLowerCase();

        if (customEvent instanceof CustomEventRewardedVideo) {
            if (className.contains("adcolony")) {
                return "AdColony";
            } else if (className.contains("applovin")) {
                return "AppLovin";
            } else if (className.contains("facebook")) {
                return "Facebook";
            } else if (className.contains("google")) {
                return "Google";
            } else if (className.contains("inmobi")) {
                return "InMobi";
            } else if (className.contains("ironsource")) {
                return "IronSource";
            } else if (className.contains("millennial")) {
                return "Millennial";
            } else if (className.contains("tapjoy")) {
                return "Tapjoy";
            } else if (className.contains("unity")) {
                return "Unity";
            } else if (className.contains("vungle")) {
                return "Vungle";
            } else if (className.contains("mraid") || className.contains("mopub")) {
                return MOPUB_NETWORK;
            } else {
                Log.e(TAG, "Unable to deduce network name of class " + className);
                return UNKNOWN_NETWORK;
            }
        } else if (customEvent instanceof MoPubRewardedPlayable) {
            return MOPUB_NETWORK;
        }

        // Any other type, including a plain object, is unknown.
        return UNKNOWN_NETWORK;
    }

    /**
     * Implemented in native code; networkName is always one of the labels built above.
     */
    private static native void onRewardedVideoLoadSuccess(String adUnitId, String networkName);
    private static native void onRewardedVideoLoadFailure(final String adUnitId, final String networkName, final String errorCode);
    private static native void onRewardedVideoStarted(String adUnitId, String networkName);
    private static native void onRewardedVideoPlaybackError(final String adUnitId, final String networkName, final String errorCode);
    private static native void onRewardedVideoClicked(String adUnitId, String networkName);
    private static native void onRewardedVideoClosed(String adUnitId, String networkName);
    private static native void onRewardedVideoCompleted(String adUnitId, String networkName, final String label, final int amount);

    /**
     * Each event resolves the network name again when it arrives, so every callback repeats the
     * reflection lookup.
     */
    private static class MoPubWrapperRewardedVideoListener implements MoPubRewardedVideoListener
    {
        public void onRewardedVideoLoadSuccess(final String adUnitId)
        {
            MoPubRewardedVideosWrapper.onRewardedVideoLoadSuccess(
                    adUnitId,
                    findNetworkName(adUnitId)
            );
        }

        public void onRewardedVideoLoadFailure(final String adUnitId, final MoPubErrorCode errorCode)
        {
            MoPubRewardedVideosWrapper.onRewardedVideoLoadFailure(
                    adUnitId,
                    findNetworkName(adUnitId),
                    errorCode.toString()
            );
        }

        public void onRewardedVideoStarted(final String adUnitId)
        {
            MoPubRewardedVideosWrapper.onRewardedVideoStarted(
                    adUnitId,
                    findNetworkName(adUnitId)
            );
        }

        public void onRewardedVideoPlaybackError(final String adUnitId, final MoPubErrorCode errorCode)
        {
            MoPubRewardedVideosWrapper.onRewardedVideoPlaybackError(
                    adUnitId,
                    findNetworkName(adUnitId),
                    errorCode.toString()
            );
        }

        public void onRewardedVideoClicked(final String adUnitId)
        {
            MoPubRewardedVideosWrapper.onRewardedVideoClicked(
                    adUnitId,
                    findNetworkName(adUnitId)
            );
        }

        public void onRewardedVideoClosed(final String adUnitId)
        {
            MoPubRewardedVideosWrapper.onRewardedVideoClosed(
                    adUnitId,
                    findNetworkName(adUnitId)
            );
        }

        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward)
        {
            // Failed rewards and empty sets are dropped without any native call.
            if (!reward.isSuccessful() || adUnitIds.isEmpty())
            {
                return;
            }
            // Only one ad unit is reported; with several, the set's iteration order picks which.
            String adUnitId = adUnitIds.iterator().next();
            MoPubRewardedVideosWrapper.onRewardedVideoCompleted(
                    adUnitId,
                    findNetworkName(adUnitId),
                    reward.getLabel(),
                    reward.getAmount()
            );
        }
    }
}
