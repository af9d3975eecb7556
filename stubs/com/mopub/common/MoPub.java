/*
 * Stand-in for MoPub, an ad service that is not rebuilt here. Starting it answers on the main
 * thread; its ads load at once, an empty ad unit id fails to load, and nothing reaches the
 * network.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    public static SdkConfiguration configuration;
    private static boolean initialized;
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        answer(() -> {
            configuration = sdkConfiguration;
            initialized = true;
            listener.onInitializationFinished();
        });
    }

    /**
     * The keeper of the player's consent, there once the SDK has started.
     */
    public static PersonalInfoManager getPersonalInformationManager() {
        return initialized ? personalInfoManager : null;
    }

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
