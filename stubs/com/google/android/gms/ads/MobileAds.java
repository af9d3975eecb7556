/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here. Starting it answers at
 * once on the main thread; its ads load at once, an empty ad unit id fails to load, and nothing
 * reaches the network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static boolean initialized;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(new InitializationStatus());
        });
    }

    public static String getVersionString() {
        return "stand-in";
    }

    /** The ads' answers come on the main thread, after the call that asked. */
    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** What a load of the given ad unit answers: null when it loads, else the error. */
    static LoadAdError loadError(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty())
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id");
        return null;
    }
}
