/*
 * Stand-in for the Facebook SDK, which is a sign-in and sharing service that is not rebuilt here.
 * No Facebook app or network is reached: FacebookSdk keeps the settings that it is given,
 * FacebookActivity answers every login and dialog cancelled, and graph requests answer an error.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class FacebookSdk {
    public static Context context;
    public static boolean legacyTokenUpgradeSupported;
    public static String graphApiVersion;
    public static String applicationId;
    public static boolean autoLogAppEventsEnabled = true;
    public static String clientToken;
    public static String[] dataProcessingOptions;
    public static int dataProcessingCountry;
    public static int dataProcessingState;

    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext;
        Log.d("FacebookSdk", "Initialized for " + applicationContext.getPackageName());
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void setLegacyTokenUpgradeSupported(boolean supported) {
        legacyTokenUpgradeSupported = supported;
    }

    public static void setGraphApiVersion(String version) {
        graphApiVersion = version;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
        Log.d("FacebookSdk", "Application id " + id);
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
        Log.d("FacebookSdk", "Data processing options " + Arrays.toString(options) + " for " + country + "/" + state);
    }
}
