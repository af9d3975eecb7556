/*
 * Stand-in for Tapjoy, an offerwall service that is not rebuilt here. Connecting answers on the
 * main thread (an empty app token fails); a placement's content is there at once, except for an
 * empty name; nothing reaches the network.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Tapjoy {
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();
    public static Activity activity;
    public static String userId;
    public static boolean debugEnabled;
    private static boolean connected;
    /** The rewarded placements, as set up on Tapjoy's dashboard: each one's item id and quantity. */
    public static final Map<String, Map.Entry<String, Integer>> rewards = new HashMap<>();

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static boolean connect(Context context, String appToken, Hashtable<String, Object> flags, TJConnectListener listener) {
        answer(() -> {
            if (appToken == null || appToken.isEmpty())
                listener.onConnectFailure();
            else {
                connected = true;
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
