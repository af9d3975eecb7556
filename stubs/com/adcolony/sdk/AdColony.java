/*
 * Stand-in for AdColony (see AdColonyAppOptions): it keeps the options last given, and its ads
 * answer at once on the main thread: a zone fills unless its id is empty, and nothing reaches the
 * network.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    public static AdColonyAppOptions appOptions;
    public static String appId;
    private static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        appOptions = options;
        AdColony.appId = appId;
        return true;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }

    public static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    /**
     * The stand-in knows no zone settings from a server: a zone counts as rewarded when it is
     * requested through the reward listener.
     */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        final boolean rewarded = listener == rewardListener;
        answer(() -> {
            if (zoneId == null || zoneId.isEmpty())
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener, rewarded ? rewardListener : null));
        });
        return true;
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
