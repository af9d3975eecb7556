/*
 * Stand-in for the Adjust SDK, an attribution service that is not rebuilt here. It keeps the
 * config, events, ad revenue, deep links and push token in memory and in the log; nothing is sent.
 * On the first resume after onCreate it answers the attribution set on this machine (attribution,
 * organic unless changed) to the config's listener.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";

    public static AdjustAttribution attribution = new AdjustAttribution("", "Organic", "Organic", UUID.randomUUID().toString());
    public static AdjustConfig config;
    public static boolean resumed = false;
    public static String pushToken;
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new ArrayList<>();
    public static final List<Uri> deepLinks = new ArrayList<>();
    private static boolean attributed = false;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        attributed = false;
        Log.i(TAG, "Started for app token " + adjustConfig.appToken + " in " + adjustConfig.environment);
    }

    public static void onResume() {
        resumed = true;
        if (config != null && !attributed && config.attributionListener != null) {
            attributed = true;
            config.attributionListener.onAttributionChanged(attribution);
        }
    }

    public static void onPause() {
        resumed = false;
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
        Log.i(TAG, "Push token " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
        Log.i(TAG, "Event " + event.eventToken + " revenue " + event.revenue + " " + event.currency);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
        Log.i(TAG, "Ad revenue from " + adRevenue.source + ": " + adRevenue.revenue + " " + adRevenue.currency);
    }

    public static void appWillOpenUrl(Uri url) {
        deepLinks.add(url);
        Log.i(TAG, "Deep link " + url);
    }
}
