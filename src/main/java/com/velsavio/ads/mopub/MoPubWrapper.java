/*
 * Starts the MoPub SDK, which the MoPub interstitial and rewarded-video wrappers need before they
 * load or show.
 */
package com.velsavio.ads.mopub;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;

public class MoPubWrapper
{
    private static boolean initialized = false;

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Any ad unit of the app names it to the SDK; it is ready once the SDK says so.
     */
    public static void initialize(final String adUnitId)
    {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
        {
            @Override
            public void run()
            {
                MoPub.initializeSdk(Velsavio.getActivity(), new SdkConfiguration.Builder(adUnitId).build(), () -> initialized = true);
            }
        });
    }
}
