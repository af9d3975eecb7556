/*
 * Stand-in for Firebase Analytics, an analytics service that is not rebuilt here. It keeps what it
 * is given in memory and in the log; nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public boolean collectionEnabled = false;
    public String userId;
    public final Map<String, String> userProperties = new HashMap<>();
    /** Each event as its name and parameters. */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "Collection enabled: " + enabled);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "User id " + id);
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i(TAG, "User property " + name + " = " + value);
    }

    public void logEvent(String name, Bundle params) {
        events.add(Map.entry(name, params));
        Log.i(TAG, "Event " + name + " " + params);
    }
}
