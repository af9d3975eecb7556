/*
 * Stand-in for Vungle, an ad network that is not rebuilt here: it keeps the privacy status and
 * incentivized fields it is given. Starting it answers on the main thread and fails for an empty
 * app id; its ads load at once, an empty placement id fails to load, and nothing reaches the
 * network. Playing a loaded placement starts, rewards and ends it, as a player
 * who watched it to the end.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    public static Consent ccpaStatus;
    public static Consent consentStatus;
    public static String consentMessageVersion;
    public static String incentivizedUserId;
    private static final Set<String> loaded = new HashSet<>();
    private static boolean initialized;

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
    }

    public static void init(String appId, Context context, InitCallback callback) {
        answer(() -> {
            if (appId == null || appId.isEmpty()) {
                callback.onError(new VungleException("No app id"));
                return;
            }
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        answer(() -> {
            if (placementId == null || placementId.isEmpty()) {
                callback.onError(placementId, new VungleException("No placement id"));
                return;
            }
            loaded.add(placementId);
            callback.onAdLoad(placementId);
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
        incentivizedUserId = userId;
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        final boolean ready = loaded.remove(placementId);
        answer(() -> {
            if (!ready) {
                callback.onError(placementId, new VungleException("Placement is not loaded"));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, false);
            callback.onAdEnd(placementId);
        });
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
