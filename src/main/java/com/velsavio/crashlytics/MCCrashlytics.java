/*
 * Thin static wrappers over Firebase Crashlytics and Firebase Analytics. They switch data
 * collection on, attach custom keys, the user id and recorded exceptions, and log analytics
 * events. Analytics calls fetch the instance from the current Velsavio activity on every call, so
 * that activity must be available.
 */
package com.velsavio.crashlytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velsavio.framework.Velsavio;

public class MCCrashlytics {
    public static void enableCrashReporting() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public static void enableAnalyticsReporting() {
        FirebaseAnalytics.getInstance(Velsavio.getActivity()).setAnalyticsCollectionEnabled(true);
    }

    private static void setString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    private static void setUserId(String userId) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Velsavio.getActivity());
        firebaseAnalytics.setUserId(userId);
        // The same id is also stored as the user property user_ingame_id, next to the built-in
        // user id.
        firebaseAnalytics.setUserProperty("user_ingame_id", userId);
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }


    private static void logEvent(String name, Bundle params) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Velsavio.getActivity());
        firebaseAnalytics.logEvent(name, params);
    }


    /**
     * Packs the six arguments into a Bundle under matching key names and logs them as the
     * ad_impression event, with value stored as a double.
     */
    private static void logAdImpressionEvent(String ad_platform, String ad_source, String ad_format, String ad_unit_name, String currency, double value) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", ad_platform);
        bundle.putString("ad_source", ad_source);
        bundle.putString("ad_format", ad_format);
        bundle.putString("ad_unit_name", ad_unit_name);
        bundle.putString("currency", currency);
        bundle.putDouble("value", value);
        logEvent("ad_impression", bundle);
    }

}
