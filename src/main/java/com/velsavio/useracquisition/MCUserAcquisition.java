package com.velsavio.useracquisition;

import android.app.Activity;
import android.net.Uri;

import com.velsavio.mcuseracquisition.MCAdjustWrapper;
import com.velsavio.mcuseracquisition.MCAppsFlyerWrapper;

/**
 * Forwards lifecycle and deep link calls to all the user acquisition wrappers.
 */
public class MCUserAcquisition
{

    /**
     * Initialises Adjust first, then AppsFlyer. Every other call here forwards to both wrappers in
     * that same order.
     */
    public static void init(Activity activity)
    {
///////////////// Adjust----->
        MCAdjustWrapper.init(activity);
///////////////// <-----Adjust
/////////////// AppsFlyer----->
        MCAppsFlyerWrapper.init(activity);
///////////////// <-----AppsFlyer

    }

    /**
     * AppsFlyer is resumed through its own method of the same name, so one call covers both
     * wrappers.
     */
    public static void resumeAdjust()
    {
         //call this in your OnResume() method
///////////////// Adjust----->
        MCAdjustWrapper.resumeAdjust();
///////////////// <-----Adjust
/////////////// AppsFlyer----->
        MCAppsFlyerWrapper.resumeAdjust();
///////////////// <-----AppsFlyer

    }

    /**
     * Pauses both wrappers, Adjust first, mirroring resumeAdjust.
     */
    public static void pauseAdjust()
    {
         //call this in your OnPause() method
///////////////// Adjust----->
        MCAdjustWrapper.pauseAdjust();
///////////////// <-----Adjust
/////////////// AppsFlyer----->
        MCAppsFlyerWrapper.pauseAdjust();
///////////////// <-----AppsFlyer

    }

    /**
     * Retrieve info regarding deep link and send an event to the wrappers.
     *
     * @param  event_url String with deep link
     */
    public static void trackDeepLink(String event_url)
    {
         //call this in your OnCreate() to track deep links
         trackDeepLink(event_url != null ? Uri.parse(event_url) : null);
    }

    /**
     * Retrieve info regarding deep link and send an event to the wrappers.
     *
     * @param  uri the deep link
     */
    public static void trackDeepLink(Uri uri)
    {
        // A null link is ignored and neither wrapper is called.
        if(uri != null)
        {
///////////////// Adjust----->
            MCAdjustWrapper.trackDeepLink(uri);
///////////////// <-----Adjust
///////////////// AppsFlyer----->
            MCAppsFlyerWrapper.trackDeepLink(uri);
///////////////// <-----AppsFlyer

        }

    }


}
