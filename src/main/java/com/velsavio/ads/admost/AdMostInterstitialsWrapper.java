/*
 * Maps each placement to a single AdMost interstitial that is created on its first load and reused
 * afterwards. The static methods share the map under the class lock, while the SDK work they ask
 * for runs later on the UI thread.
 */
package com.velsavio.ads.admost;

import android.util.Log;

import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;

import java.util.HashMap;

import admost.sdk.AdMostInterstitial;
import admost.sdk.listener.AdMostAdListener;

/**
 * Keeps one AdMost interstitial per placement. load refuses an empty placement and otherwise loads
 * the placement's interstitial, isReady tells whether it has loaded, and show shows it only then.
 * The SDK calls are queued to the UI thread.
 */
public class AdMostInterstitialsWrapper {

    private final static String TAG = "MCAds - AdMost Int";
    /**
     * Entries are never removed, so each placement keeps the interstitial built on its first load.
     */
    private static final HashMap<String, AdMostInterstitial> s_interstitials = new HashMap<String, AdMostInterstitial>();

    public static synchronized boolean load(final String adPlacementIdentifier) {
        boolean valid = adPlacementIdentifier != null && !adPlacementIdentifier.isEmpty();

        if (!valid) {
            Log.d(TAG, "Cannot load an interstitial without a placement.");
            return valid;
        }

        if (!s_interstitials.containsKey(adPlacementIdentifier)) {
            // The listener only logs failures and shows; nothing is reported to native code.
            s_interstitials.put(adPlacementIdentifier, new AdMostInterstitial(Velsavio.getActivity(), adPlacementIdentifier, new AdMostAdListener() {
                @Override
                public void onFail(int errorCode) {
                    Log.d(TAG, "Interstitial " + adPlacementIdentifier + " failed to load with error " + errorCode);
                }

                @Override
                public void onShown(String network) {
                    Log.d(TAG, "Interstitial " + adPlacementIdentifier + " shown by " + network);
                }
            }));
        }

        final AdMostInterstitial interstitial = s_interstitials.get(adPlacementIdentifier);
        // Each load, repeats for the same placement included, asks the SDK to refresh the ad; the
        // return value says only that the request was queued, not that an ad has loaded.
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                interstitial.refreshAd(false);
            }
        });

        return valid;
    }

    /**
     * A null or unknown placement has no map entry and gives false.
     */
    public static synchronized boolean isReady(String adPlacementIdentifier) {
        AdMostInterstitial interstitial = s_interstitials.get(adPlacementIdentifier);
        return interstitial != null && interstitial.isLoaded();
    }

    public static synchronized boolean show(String adPlacementIdentifier) {
        boolean valid = isReady(adPlacementIdentifier);

        if (!valid) {
            Log.d(TAG, "No interstitial loaded for placement " + adPlacementIdentifier);
            return valid;
        }

        final AdMostInterstitial interstitial = s_interstitials.get(adPlacementIdentifier);
        // Readiness was checked when show was called, before this queued show runs.
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                interstitial.show();
            }
        });

        return valid;
    }
}
