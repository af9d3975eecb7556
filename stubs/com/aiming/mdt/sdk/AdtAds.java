/*
 * Stand-in for AdTiming, an ad network that is not rebuilt here. Its ads answer at once on the
 * main thread: a placement loads unless its id is empty or the network was not started with an
 * app key, and nothing reaches the network.
 */
package com.aiming.mdt.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdtAds {
    public static final int ERROR_NO_FILL = 204;
    public static String appKey;

    public static void init(Activity activity, String key) {
        appKey = key;
    }

    public static boolean canLoad(String placementId) {
        return appKey != null && !appKey.isEmpty() && placementId != null && !placementId.isEmpty();
    }

    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
