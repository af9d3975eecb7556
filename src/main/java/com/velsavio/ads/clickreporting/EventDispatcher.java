/*
 * Relays Android lifecycle events to a static set of listeners. Registration adds one shared
 * instance to the framework's listener list. From API 14 it also installs an activity-lifecycle
 * observer and a component-callback object on the Application, and these pass activity starts,
 * pauses and configuration changes to every registered callback. A static flag keeps registration
 * to a single run, and callbacks added before or after it land in the same set.
 */
package com.velsavio.ads.clickreporting;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;

import java.util.HashSet;
import java.util.Set;

public class EventDispatcher extends AbstractActivityListener {

    private static EventDispatcher instance = new EventDispatcher();
    private static boolean s_registeredForEvents = false;

	/**
	 * Being a HashSet, it keeps one copy when the same callback object is added twice; nothing in
	 * this class removes entries.
	 */
	private static HashSet<ActivityLifecycleCallback> directActivityCallbacks = new HashSet<>();

	public static void addDirectActivitiesCallbacks(ActivityLifecycleCallback callback)
	{
		directActivityCallbacks.add(callback);
	}

	private EventDispatcher()
    {
    }

    public interface ActivityLifecycleCallback
	{
		public void onActivityStarted(Activity activity);

		public void onActivityPaused(Activity activity);

		public void onConfigurationChanged(Configuration configuration);
	}

	private class BackgroundForegroundDetector implements Application.ActivityLifecycleCallbacks
	{
		private Set<Activity> activeActivities;

		BackgroundForegroundDetector()
		{
			activeActivities = new HashSet<Activity>();
			activeActivities.add(Velsavio.getActivity());
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		public void onActivityDestroyed(Activity activity)
		{
		}

		/**
		 * Only starts and pauses are relayed; the other lifecycle methods are empty, so callbacks
		 * never see create, resume, stop or destroy.
		 */
		public void onActivityPaused(Activity activity)
		{
			for (ActivityLifecycleCallback activityCallbacks : directActivityCallbacks)
			{
				activityCallbacks.onActivityPaused(activity);
			}
		}

		public void onActivityResumed(Activity activity)
		{
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		public void onActivityStarted(Activity activity)
		{
			for (ActivityLifecycleCallback activityCallbacks : directActivityCallbacks)
			{
				activityCallbacks.onActivityStarted(activity);
			}
		}

		public void onActivityStopped(Activity activity)
		{
		}
	}

    public static void registerForApplicationEvents()
    {
        if( s_registeredForEvents )
            return;

        Velsavio.addListener(instance);
        
    	// Application activity-lifecycle callbacks exist only from API 14, so older devices get
    	// just the framework listener.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{	
			Application currentApplication = Velsavio.getActivity().getApplication();

			currentApplication.registerActivityLifecycleCallbacks(instance.new BackgroundForegroundDetector());

			ComponentCallbacks2 appCallbacks = new ComponentCallbacks2()
			{
				@Override
				public void onConfigurationChanged(Configuration configuration)
				{
					for (EventDispatcher.ActivityLifecycleCallback activityCallbacks : directActivityCallbacks)
					{
						activityCallbacks.onConfigurationChanged(configuration);
					}
				}

				@Override
				public void onLowMemory()
				{
				}

				@Override
				public void onTrimMemory(int level)
				{
				}
			};
			currentApplication.registerComponentCallbacks(appCallbacks);
		}

        // The flag is set after the hooks are installed, so a later call returns early and the
        // detector and component callbacks are attached once.
        s_registeredForEvents = true;
    }

}
