/*
 * Stand-in for Firebase Crashlytics, a crash-reporting service that is not rebuilt here. It keeps
 * what it is given in memory and in the log; nothing is sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public boolean collectionEnabled = false;
    public final Map<String, String> customKeys = new HashMap<>();
    public final List<Throwable> recordedExceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "Collection enabled: " + enabled);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "Custom key " + key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
        Log.i(TAG, "Non-fatal exception recorded", throwable);
    }
}
