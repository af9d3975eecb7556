/*
 * Places an invisible full-screen view over known ad activities and reports touch positions to
 * native code without consuming the touches. The constructor subscribes to the dispatcher. A start
 * adds the overlay and remembers the activity, a pause removes the overlay and clears it, and a
 * configuration change rebuilds it at the new screen size. One overlay reference is shared by add
 * and remove.
 */
package com.velsavio.ads.clickreporting;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class GestureSignalTracker
{
    /**
     * Static, so every tracker instance shares the last started activity; it is null after a
     * pause.
     */
    private static Activity currentActivity = null;
    private static final String MOPUB_ACTIVITY                      = "com.mopub.mobileads.MoPubActivity";
    private static final String MOPUB_MRAID_ACTIVITY                = "com.mopub.mobileads.MraidActivity";
    private static final String MOPUB_REWARDED_MRAID_ACTIVITY       = "com.mopub.mobileads.RewardedMraidActivity";
    private static final String MOPUB_MRAID_VIDEO_PLAYER_ACTIVITY   = "com.mopub.mobileads.MraidVideoPlayerActivity";
    private static final String VUNGLE_ACTIVITY                     = "com.vungle.warren.ui.VungleActivity";
    private static final String FACEBOOK_ACTIVITY                   = "com.facebook.ads.AudienceNetworkActivity";
    private static final String ADMOB_ACTIVITY                      = "com.google.android.gms.ads.AdActivity";
    private static final String IRONSOURCE_ACTIVITY                 = "com.ironsource.sdk.controller.ControllerActivity";
    private static final String UNITY_ADS_ACTIVITY                  = "com.unity3d.services.ads.adunit.AdUnitActivity";
    private static final String TAPJOY_ACTIVITY                     = "com.tapjoy.TJAdUnitActivity";
    private static final String ADCOLONY_ACTIVITY                   = "com.adcolony.sdk.AdColonyInterstitialActivity";

    /**
     * Fully qualified class names; an activity is handled only when its local class name equals
     * one of them exactly.
     */
    private ArrayList<String> supportedActivities;
    /**
     * The overlay now attached, or null; a new add overwrites it, so only the latest overlay can
     * be removed.
     */
    private View gestureTrackingView;

    public GestureSignalTracker()
    {
        supportedActivities = new ArrayList<String>(Arrays.asList(MOPUB_ACTIVITY,
                MOPUB_MRAID_ACTIVITY,
                MOPUB_REWARDED_MRAID_ACTIVITY,
                MOPUB_MRAID_VIDEO_PLAYER_ACTIVITY,
                VUNGLE_ACTIVITY,
                FACEBOOK_ACTIVITY,
                ADMOB_ACTIVITY,
                IRONSOURCE_ACTIVITY,
                UNITY_ADS_ACTIVITY,
                TAPJOY_ACTIVITY,
                ADCOLONY_ACTIVITY));

        EventDispatcher.registerForApplicationEvents();

        EventDispatcher.addDirectActivitiesCallbacks(new EventDispatcher.ActivityLifecycleCallback() {
			
        	@Override
			public void onActivityStarted(Activity activity) {
				addClickAreaViewOnTop(activity);
        		currentActivity = activity;
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				removeClickAreaViewFromTop(activity);
        		currentActivity = null;
			}

				@Override
				public void onConfigurationChanged(Configuration configuration) 
				{
					// A null value means a pause came last and there is nothing to rebuild;
					// otherwise the overlay is removed and re-added so it takes the new screen
					// size.
					if(currentActivity != null)
					{
						removeClickAreaViewFromTop(currentActivity);
						addClickAreaViewOnTop(currentActivity);
					}
				}
		});
    }

    private void addClickAreaViewOnTop(final Activity activity) {
        if (shouldActOnActivity(activity.getLocalClassName())) {
            View tempView = new View(activity);
            // A transparent color plus zero alpha keep the overlay invisible while it still
            // receives touches.
            tempView.setBackgroundColor(Color.TRANSPARENT);

            // The view is sized to the full display in pixels, for example 1080 by 2340 in
            // portrait, so it covers the whole ad.
            Point screenSize = getScreenSize(activity);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenSize.x, screenSize.y);
            params.leftMargin = 0;
            tempView.setLayoutParams(params);

            tempView.setAlpha(0.0f);

            tempView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
				    // The size is read again on each touch, so orientation is judged when the
				    // touch happens. On a 1080x2340 screen x is passed first; on 2340x1080, or on
				    // a square screen, the two values are swapped.
				    Point currentScreenSize = getScreenSize(activity);

				    // Swap the coordinates when the screen is wider than tall
				    if (currentScreenSize.x < currentScreenSize.y) 
				    {
					GestureSignalTracker.onClick(event.getX(), event.getY());
				    } 
				    else 
				    {
				        GestureSignalTracker.onClick(event.getY(), event.getX());
				    }

                    // Let the touch pass through to the ad underneath
                    return false;
                }
            });
            activity.addContentView(tempView, tempView.getLayoutParams());

            gestureTrackingView = tempView;
        }
    }

    private Point getScreenSize(Activity activity)
    {
    	Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        
        // getRealSize, available from API 17, includes system decoration areas; older versions
        // fall back to getSize.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
          display.getRealSize(size);
        }
        else
        {
        	display.getSize(size);
        }

        return size;
    }
    
    private void removeClickAreaViewFromTop(Activity activity) {
        if (shouldActOnActivity(activity.getLocalClassName())) {
            // The parent is null when the view was never attached or has already been detached,
            // and in that case the field is left as it is.
            if (gestureTrackingView != null) {

                ViewGroup parent = (ViewGroup) gestureTrackingView.getParent();
                if (parent != null) {
                    parent.removeView(gestureTrackingView);
                    gestureTrackingView = null;
                }
            }
        }
    }

    private boolean shouldActOnActivity(String localClassName) {
        return supportedActivities.contains(localClassName);
    }

    /**
     * This is a native method, so calling it before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native void onClick(float x, float y);
}
