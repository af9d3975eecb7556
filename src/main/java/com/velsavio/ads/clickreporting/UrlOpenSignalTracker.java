/*
 * Watches for two in-app browser activities and tells native code when one of them starts. The
 * MoPub browser triggers the web-view signal and the ironSource URL activity triggers the URL-open
 * signal. The tracker subscribes through the shared dispatcher, registering it if needed, and
 * ignores pauses and configuration changes.
 */
package com.velsavio.ads.clickreporting;

import android.app.Activity;
import android.content.res.Configuration;

public class UrlOpenSignalTracker {
    private static final String MOPUB_BROWSER_ACTIVITY = "com.mopub.common.MoPubBrowser";
    private static final String IRONSOURCE_OPEN_URL_ACTIVITY = "com.ironsource.sdk.controller.OpenUrlActivity";

    public UrlOpenSignalTracker() {
        EventDispatcher.registerForApplicationEvents();

        EventDispatcher.addDirectActivitiesCallbacks(new EventDispatcher.ActivityLifecycleCallback() {

            @Override
            public void onActivityStarted(Activity activity) {
                // The check is an exact match on the local class name, so any other activity,
                // including other ad screens, produces no native call.
                if (activity.getLocalClassName().equals(MOPUB_BROWSER_ACTIVITY)) {
                    onInternalWebViewAppear();
                }
                else if(activity.getLocalClassName().equals(IRONSOURCE_OPEN_URL_ACTIVITY)) {
                    onUrlOpen();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onConfigurationChanged(Configuration configuration) {
            }
        });
    }

    private static native void onInternalWebViewAppear();

    private static native void onUrlOpen();
}
