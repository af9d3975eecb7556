/*
 * Stand-in for MoPub, an ad service that is not rebuilt here. Starting it answers on the main
 * thread; its ads load at once, an empty ad unit id fails to load, and nothing reaches the
 * network.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    public static SdkConfiguration configuration;

    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        answer(() -> {
            configuration = sdkConfiguration;
            listener.onInitializationFinished();
        });
    }
}
