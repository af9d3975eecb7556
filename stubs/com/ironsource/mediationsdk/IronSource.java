/*
 * Stand-in for ironSource, an ad mediation service that is not rebuilt here. Each ad unit works
 * once it is started with a non-empty app key; answers come on the main thread; a rewarded video
 * is available as soon as its unit starts and again after each one is watched; a banner with an
 * empty placement fails to load; a demand-only ad loads for any instance id once its unit has
 * started; nothing reaches the network.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the real SDK, every ad here fills and nothing is fetched. Impressions report zero
 * revenue, and the offerwall unit can be started but has no calls. Listeners only hear a fixed
 * sequence of answers on the main thread.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    public static final Set<AD_UNIT> started = EnumSet.noneOf(AD_UNIT.class);
    /**
     * The user ids, meta data, consent, segment and rewarded server parameters are only kept in
     * these public fields; unlike in the real SDK, no ad request carries them.
     */
    public static final Map<String, String> metaData = new HashMap<>();
    public static final Map<String, String> rewardedVideoServerParameters = new HashMap<>();
    public static Boolean consent;
    public static String dynamicUserId;
    public static String userId;
    public static IronSourceSegment segment;
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static boolean rewardedVideoAvailable;
    private static boolean interstitialReady;
    private static ISDemandOnlyInterstitialListener demandOnlyInterstitialListener;
    private static ISDemandOnlyRewardedVideoListener demandOnlyRewardedVideoListener;
    private static final Set<String> demandOnlyInterstitials = new HashSet<>();
    private static final Set<String> demandOnlyRewardedVideos = new HashSet<>();
    private static final List<ImpressionDataListener> impressionDataListeners = new ArrayList<>();

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        if (appKey == null || appKey.isEmpty())
            return;
        for (AD_UNIT unit : adUnits) {
            started.add(unit);
            if (unit == AD_UNIT.REWARDED_VIDEO)
                answer(IronSource::rewardedVideoLoaded);
        }
    }

    private static void rewardedVideoLoaded() {
        rewardedVideoAvailable = true;
        if (rewardedVideoListener != null)
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
    }

    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
        if (appKey != null && !appKey.isEmpty())
            started.addAll(Arrays.asList(adUnits));
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean given) {
        consent = given;
    }

    public static void setDynamicUserId(String userId) {
        dynamicUserId = userId;
    }

    public static void setSegment(IronSourceSegment ironSourceSegment) {
        segment = ironSourceSegment;
    }

    /**
     * The listener is dropped, so it never receives log lines, unlike in the real SDK, which
     * forwards its logs to it.
     */
    public static void setLogListener(LogListener listener) {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionDataListeners.add(listener);
    }

    /** A shown ad's impression, which earns nothing here. */
    private static void impression(String adUnit) {
        for (ImpressionDataListener listener : impressionDataListeners)
            listener.onImpressionSuccess(new ImpressionData(adUnit, "ironSource", 0.0));
    }

    /**
     * Both lifecycle hooks do nothing here, unlike the real SDK's.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void clearRewardedVideoServerParameters() {
        rewardedVideoServerParameters.clear();
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        rewardedVideoServerParameters.putAll(parameters);
    }

    /** A watched video earns one "reward" for its placement. */
    public static void showRewardedVideo(String placementName) {
        // A watched video is replaced at once, so one is available again right after
        // onRewardedVideoAdClosed. The real SDK must load a new one first and may find none.
        final boolean available = rewardedVideoAvailable;
        rewardedVideoAvailable = false;
        answer(() -> {
            if (!available) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onRewardedVideoAdStarted();
            impression("rewarded_video");
            rewardedVideoListener.onRewardedVideoAdEnded();
            rewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName, "reward", 1));
            rewardedVideoListener.onRewardedVideoAdClosed();
            rewardedVideoLoaded();
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        answer(() -> {
            if (!started.contains(AD_UNIT.INTERSTITIAL)) {
                interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(IronSourceError.ERROR_CODE_NOT_INITIALIZED, "Interstitial was not initialized"));
                return;
            }
            interstitialReady = true;
            interstitialListener.onInterstitialAdReady();
        });
    }

    public static void showInterstitial(String placementName) {
        final boolean ready = interstitialReady;
        interstitialReady = false;
        answer(() -> {
            if (!ready) {
                interstitialListener.onInterstitialAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            interstitialListener.onInterstitialAdOpened();
            interstitialListener.onInterstitialAdShowSucceeded();
            impression("interstitial");
            interstitialListener.onInterstitialAdClosed();
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        answer(() -> banner.loaded(started.contains(AD_UNIT.BANNER) && placementName != null && !placementName.isEmpty()));
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.setBannerListener(null);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        demandOnlyInterstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        demandOnlyRewardedVideoListener = listener;
    }

    /**
     * Unlike the real demand-only load, any instance id loads here once the interstitial unit has
     * been started by either init or initISDemandOnly.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        answer(() -> {
            if (!started.contains(AD_UNIT.INTERSTITIAL)) {
                demandOnlyInterstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(IronSourceError.ERROR_CODE_NOT_INITIALIZED, "Interstitial was not initialized"));
                return;
            }
            demandOnlyInterstitials.add(instanceId);
            demandOnlyInterstitialListener.onInterstitialAdReady(instanceId);
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return demandOnlyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        final boolean ready = demandOnlyInterstitials.remove(instanceId);
        answer(() -> {
            if (!ready) {
                demandOnlyInterstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            demandOnlyInterstitialListener.onInterstitialAdOpened(instanceId);
            demandOnlyInterstitialListener.onInterstitialAdClosed(instanceId);
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        answer(() -> {
            if (!started.contains(AD_UNIT.REWARDED_VIDEO)) {
                demandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(IronSourceError.ERROR_CODE_NOT_INITIALIZED, "Rewarded video was not initialized"));
                return;
            }
            demandOnlyRewardedVideos.add(instanceId);
            demandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return demandOnlyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        final boolean available = demandOnlyRewardedVideos.remove(instanceId);
        answer(() -> {
            if (!available) {
                demandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                return;
            }
            demandOnlyRewardedVideoListener.onRewardedVideoAdOpened(instanceId);
            demandOnlyRewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
            demandOnlyRewardedVideoListener.onRewardedVideoAdClosed(instanceId);
        });
    }
}
