/*
 * Sets up the core IronSource SDK and connects it to the game's native layer. initialize marks the
 * SDK initialized, optionally applies a user segment, then queues a block with
 * NetworkInitialisationHelper that registers impression forwarding, initializes the rewarded-video,
 * banner and interstitial units, hooks activity lifecycle, notifies native code and, on debuggable builds,
 * validates the integration. Impression data is passed to one of three native methods chosen by
 * its ad-unit string. Privacy, logging and user-id setters pass values straight to the SDK. The
 * flag read by sdkInitialized is what the rewarded-video wrapper checks before loading.
 */
package com.velsavio.ads.ironsource;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.velsavio.ads.NetworkInitialisationHelper;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;

import java.util.HashMap;
import java.util.Map;

public class IronSourceWrapper
{
    /**
     * Set at the start of initialize, before the queued block has run, so sdkInitialized can
     * return true while SDK initialization is still pending.
     */
    private static boolean initialized = false;
    private static final IronSourceImpressionDataListener impressionDataListener = new IronSourceImpressionDataListener();
    /**
     * Stays null until debug logging is first enabled; later calls with false do not remove it.
     */
    private static IronSourceLogListener logListener = null;

    private static class IronSourceLogListener implements LogListener {
        @Override
        public void onLog (IronSourceLogger.IronSourceTag tag, String message, int type) {
          // The SDK tag is ignored; the line shows the numeric log type, then the message.
          Log.d("IronSource", String.valueOf(type) + " - " + message);
        }
    }

    private static class IronSourceImpressionDataListener implements ImpressionDataListener
    {
        public void onImpressionSuccess(ImpressionData impressionData)
        {
            if (IronSourceWrapper.isImpressionDataValid(impressionData)) {
                // Only "interstitial", "rewarded_video" and "banner" are forwarded; other units
                // are skipped silently, and the currency is always passed as "USD".
                if (impressionData.getAdUnit().equals("interstitial")) {
                    IronSourceWrapper.onInterstitialImpressionRegistered(impressionData.getAdNetwork(), impressionData.getAdUnit(), "USD", impressionData.getRevenue());
                } else if(impressionData.getAdUnit().equals("rewarded_video")) {
                    IronSourceWrapper.onRewardedVideoImpressionRegistered(impressionData.getAdNetwork(), impressionData.getAdUnit(), "USD", impressionData.getRevenue());
                } else if (impressionData.getAdUnit().equals("banner")){
                    IronSourceWrapper.onBannerImpressionRegistered(impressionData.getAdNetwork(), impressionData.getAdUnit(), "USD", impressionData.getRevenue());
                }
            } else {
                Log.d("IronSource", "ImpressionData provided by IronSource not valid; aborting onImpressionSuccess");
            }
        }
    }

    /**
     * Returns a boxed Boolean, which is unboxed at the call site; true only when the data is
     * non-null and its network, unit and revenue are all non-null.
     */
    private static Boolean isImpressionDataValid(ImpressionData impressionData) {
        if (impressionData == null) {
          return false;
        }

        return (impressionData.getAdNetwork() != null &&
          impressionData.getAdUnit() != null &&
          impressionData.getRevenue() != null);
    }

    private static class IronSourceActivityListener extends AbstractActivityListener
    {
        /**
         * After a resume, further resumes are skipped until a pause resets this: pause, resume,
         * resume sends only one onResume to the SDK.
         */
        private boolean ignoreNextResume = false;

        @Override
        public void onPause() {
            ignoreNextResume = false;
            IronSource.onPause(Velsavio.getActivity());
        }

        @Override
        public void onResume() {
            if (!ignoreNextResume) {
                ignoreNextResume = true;
                IronSource.onResume(Velsavio.getActivity());
            }
        }
    }

    private native static void onInterstitialImpressionRegistered(String networkName, String adUnit, String currencyCode, double revenue);
    private native static void onRewardedVideoImpressionRegistered(String networkName, String adUnit, String currencyCode, double revenue);
    private native static void onBannerImpressionRegistered(String networkName, String adUnit, String currencyCode, double revenue);
    private native static void callSDKInitializedCallback();


    public static boolean sdkInitialized() {
        return initialized;
    }

    /**
     * Sets the Data Protection Policy for this game to CCPA
     * @param accepted A boolean to whether or not the user has accepted the CCPA terms
     */
    public static void setCCPADataProtectionPolicy(final boolean accepted) {
      // The flag is inverted for the SDK: accepted true sends do_not_sell "false", and false sends
      // "true".
      IronSource.setMetaData("do_not_sell", (accepted) ? "false" : "true");
    }

    /**
     * Sets the Data Protection Policy for this game to GDPR.
     * @param consent A boolean to whether or not the user has accepted / consented the GDPR.
     */
    public static void setGDPRDataProtectionPolicy(final boolean consent) {
      IronSource.setConsent(consent);
    }

    /**
     * Sets the debug logging for the IronSource SDK.
     * @param canDebug A boolean for whether to set the debug logging or not.
     */
    public static void setLoggingDebug(final boolean canDebug) {
      // Installs the log listener only once; passing false never detaches it.
      if (canDebug && logListener == null) {
        logListener = new IronSourceLogListener();
        IronSource.setLogListener(logListener);
      }
    }

    /**
     * Sets a dynamic user id for the IronSource SDK.
     * @param userId The user ID.
     */
    public static void setUserId(final String userId) {
      IronSource.setDynamicUserId(userId);
    }

    /**
     * Initializes the IronSource SDK.
     * @param appToken The account token for IronSource's reference.
     * @param userSegmentName The name of the user segment.
     * @param customValues The custom values of the user segment.
     */
    public static synchronized boolean initialize(final String appToken, final String userSegmentName, final HashMap<String, String> customValues)
    {
        if (initialized)
            return true;

        initialized = true;

        // userSegmentName must be non-null; an empty name skips the segment and all custom values.
        if (!userSegmentName.isEmpty()) {
          IronSourceSegment ironSourceSegment = new IronSourceSegment();
          ironSourceSegment.setSegmentName(userSegmentName);

          // Counts down remaining slots: with six entries, the sixth takes the count to -1, logs
          // and stops, so five are set; HashMap order decides which five.
          int slotsAvailable = 5;
          for (Map.Entry<String, String> mapEntry : customValues.entrySet()) {
              slotsAvailable--;

              if (slotsAvailable < 0) {
                Log.e("IronSource", "IronSource only supports 5 custom values per segment!");
                break;
              }

              ironSourceSegment.setCustom(mapEntry.getKey(), mapEntry.getValue());
          }
          IronSource.setSegment(ironSourceSegment);
        }

        // The SDK work is deferred to the helper's queue, so this method returns true before any
        // of it runs.
        NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable()
        {
            @Override
            public void run()
            {
                IronSource.addImpressionDataListener(impressionDataListener);
                IronSource.init(Velsavio.getActivity(), appToken, IronSource.AD_UNIT.REWARDED_VIDEO);
                IronSource.init(Velsavio.getActivity(), appToken, IronSource.AD_UNIT.BANNER);
                IronSource.init(Velsavio.getActivity(), appToken, IronSource.AD_UNIT.INTERSTITIAL);

                // The listener is registered after the activity is already running, so onStart and
                // onResume are called by hand to bring the SDK in step; that resume also arms
                // ignoreNextResume.
                IronSourceActivityListener listener = new IronSourceActivityListener();
                Velsavio.addListener(listener);
                listener.onStart();
                listener.onResume();

                IronSourceWrapper.callSDKInitializedCallback();

                // Integration validation runs only when the application is built with the
                // debuggable flag.
                if ((Velsavio.getActivity().getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) // debug build
                {
                    IntegrationHelper.validateIntegration(Velsavio.getActivity());
                }
            }
        });

        return true;
    }
}
