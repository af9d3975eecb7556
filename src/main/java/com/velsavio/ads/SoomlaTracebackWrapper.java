/*
 * Keeps the app key, user ID and test-mode flag in static fields and starts the Soomla traceback
 * SDK only once both key and user ID are non-empty, whichever of initialize or setUserId supplies
 * the last one. The SDK calls are queued to the Android UI thread through Velsavio.queueEvent and
 * read the static fields when they run.
 */
package com.velsavio.ads;

import android.util.Log;

import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.soomla.traceback.SoomlaConfig;
import com.soomla.traceback.SoomlaTraceback;

public class SoomlaTracebackWrapper {

    /**
     * Set before the SDK call is queued, so it means initialization has been scheduled, not that
     * it has finished.
     */
    private static boolean s_initialized    = false;
    private static boolean s_testMode       = false;
    private static String  s_appKey         = "";
    private static String  s_userId         = "";

    public static void initialize(final String appKey, final String userId, boolean testMode)
    {
        // Store this settings to be used when Soomla is initialized.
        s_appKey      = appKey;
        s_userId      = userId;
        s_testMode    = testMode;

        // An empty user ID defers startup; a later setUserId with the key already set starts it.
        if(s_userId.isEmpty())
        {
            Log.d("MCAds - SoomlaTraceback", "Soomla needs a valid User ID to initialize. Postponing initialization until it is available.");
        }
        else
        {
            initializeSoomlaSDK();
        }
    }

    public static void setUserId(final String userId)
    {
        s_userId = userId;
        // Once initialization is scheduled, a new user ID goes to the running SDK on the UI thread
        // instead of reinitializing.
        if(s_initialized)
        {
            // Change UserID after Soomla is already initialized
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    SoomlaTraceback.getInstance().changeUserId(s_userId);
                }
            });
        }
        else
        {
            // If appKey is set, we should probably initialize Soomla now that UserId is available.
            if(!s_appKey.isEmpty())
            {
                initializeSoomlaSDK();
            }
        }
    }

    public static void setUserConsentGDPR(final boolean userConsentGDPR)
    {
        // Called directly on the calling thread, not queued like the other SDK calls.
        SoomlaTraceback.getInstance().setUserConsent(userConsentGDPR);
    }

    private static void initializeSoomlaSDK()
    {
        if(s_appKey.isEmpty() || s_userId.isEmpty())
        {
            Log.w("MCAds - SoomlaTraceback", "Unable to initialize Soomla. Check if appKey and userID are set!");
            return;
        }

        s_initialized = true;

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
        {
            @Override
            public void run()
            {
                // Reads the static fields when the runnable executes, so a user ID set between
                // queueing and running is the one used.
                SoomlaConfig soomlaConfig = new SoomlaConfig.Builder()
                .setTestMode(s_testMode)
                .setUserId(s_userId)
                .build();

                SoomlaTraceback.getInstance().initialize(Velsavio.getActivity(), s_appKey, soomlaConfig);
            }
        });
    }
}
