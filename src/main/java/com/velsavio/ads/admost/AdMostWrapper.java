/*
 * Keeps the AdMost start state and the user ID and consent that callers set before or after the
 * start, with the class lock guarding these fields. init's queued UI task and the SDK's init
 * listener read and update the same fields.
 */
package com.velsavio.ads.admost;

import android.util.Log;

import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;

import admost.sdk.base.AdMost;
import admost.sdk.base.AdMostConfiguration;
import admost.sdk.listener.AdMostInitListener;

/**
 * Starts AdMost once, on the UI thread, with the consent given before the start. A user ID given
 * before a successful start reaches AdMost when it has started; a later one reaches it at once.
 * init always returns true, and a successful start is reported to native code.
 */
public class AdMostWrapper {

    private final static String TAG = "MCAds - AdMost";
    /**
     * Set only by onInitCompleted; until then setUserId only stores the ID.
     */
    private static boolean s_initSuccessful;
    /**
     * Set before the start is queued, so a later init returns at once even if the start failed.
     */
    private static boolean s_hasRunInitializationOnce;
    private static String s_userId;
    private static boolean s_userConsent;
    private static boolean s_setUserIdAfterInitialization;
    private static boolean s_setUserConsentAtInitialization;

    public static boolean isInitialized() {
        return s_initSuccessful;
    }

    public static synchronized void setUserId(String userId) {
        s_userId = userId;
        // A call before the start succeeds marks the ID as pending; a call after it clears the
        // mark and sends the ID directly, so onInitCompleted does not send it again.
        s_setUserIdAfterInitialization = !s_initSuccessful;

        if (s_initSuccessful) {
            AdMost.getInstance().setUserId(userId);
        }
    }

    /**
     * Consent is read when the queued start task builds its configuration; a value set after that
     * task has run is only stored.
     */
    public static synchronized void setUserTargetedAdsConsent(boolean userConsent) {
        s_userConsent = userConsent;
        s_setUserConsentAtInitialization = true;
    }

    public static boolean init(final String adSystemIdentifier) {
        synchronized (AdMostWrapper.class) {
            if (s_hasRunInitializationOnce) {
                return true;
            }
            s_hasRunInitializationOnce = true;
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                AdMostConfiguration.Builder configuration = new AdMostConfiguration.Builder(Velsavio.getActivity(), adSystemIdentifier);
                synchronized (AdMostWrapper.class) {
                    // Without an earlier consent call the configuration carries no consent setting
                    // at all.
                    if (s_setUserConsentAtInitialization) {
                        configuration.setUserConsent(s_userConsent);
                    }
                }

                AdMost.getInstance().init(configuration.build(), new AdMostInitListener() {
                    @Override
                    public void onInitCompleted() {
                        synchronized (AdMostWrapper.class) {
                            s_initSuccessful = true;
                            // The newest stored ID is sent, whichever setUserId call marked it
                            // pending.
                            if (s_setUserIdAfterInitialization) {
                                s_setUserIdAfterInitialization = false;
                                AdMost.getInstance().setUserId(s_userId);
                            }
                        }

                        // Called outside the lock, after the pending ID has been handed over.
                        onSDKInitialized();
                    }

                    @Override
                    public void onInitFailed(int error) {
                        // A failure is only logged; native code is not told.
                        Log.d(TAG, "AdMost failed to start with error " + error);
                    }
                });
            }
        });

        return true;
    }

    public static native void onSDKInitialized();
}
