/*
 * Connects the ironSource interstitial API to native code: init registers one global interstitial
 * listener on the UI thread, load requests an interstitial only once IronSourceWrapper reports the
 * SDK ready, and show displays the given placement. Listener callbacks are forwarded to static
 * native methods with a fixed network label. The only state is the initialized flag, which
 * synchronized init guards.
 */
package com.velsavio.ads.ironsource;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.HashMap;

public class IronSourceInterstitialsWrapper
{
/* Constants */
	private static final String TAG = "IronSourceRewardedVideosWrapper";
	private static final String UNKNOWN_NETWORK = "UNKNOWN";

/* Variables */
	private static boolean initialized = false;

/* Methods */
	public static synchronized boolean init(final String appID)
	{
		if (initialized)
		{
			// Only register the listener once
			return true;
		}
		// Set before the listener task runs, so a second init returns true even while registration
		// is still queued.
		initialized = true;
		
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				IronSource.setInterstitialListener(new IronSourceInterstitialListener());
			}
		});
		return true;
	}

	public static boolean load(String placementId)
	{
		if (!IronSourceWrapper.sdkInitialized())
		{
			Log.e(TAG, "IronSource SDK is not initialized! Initialize it before loading an ad.");
			return false;
		}
	
		// True means only that the request was issued; the result arrives later through the
		// listener.
		IronSource.loadInterstitial();
		return true;
	}

	public static void show(String placementId, HashMap<String, String> flags)
	{
		IronSource.showInterstitial(placementId);
	}

/* Native methods */
	private static native void onInterstitialLoaded(String network);
	private static native void onInterstitialLoadFailed(String network, String errorMessage);
	private static native void onInterstitialClicked(String network);
	private static native void onInterstitialShown(String network);
	private static native void onInterstitialDismissed(String network);

/* Inner types */
	private static class IronSourceInterstitialListener implements InterstitialListener
	{
		@Override
		public void onInterstitialAdReady()
		{
			onInterstitialLoaded(UNKNOWN_NETWORK);
		}

		@Override
		public void onInterstitialAdLoadFailed(IronSourceError error)
		{
			// Only the error's message text is passed, not the whole error object.
			onInterstitialLoadFailed(UNKNOWN_NETWORK, error.getErrorMessage());
		}

		@Override
		public void onInterstitialAdOpened()
		{

		}

		@Override
		public void onInterstitialAdShowSucceeded()
		{
			onInterstitialShown(UNKNOWN_NETWORK);
		}

		/**
		 * Show failures and open events are not forwarded to native code.
		 */
		@Override
		public void onInterstitialAdShowFailed(IronSourceError error)
		{

		}

		@Override
		public void onInterstitialAdClicked()
		{
			onInterstitialClicked(UNKNOWN_NETWORK);
		}

		@Override
		public void onInterstitialAdClosed()
		{
			onInterstitialDismissed(UNKNOWN_NETWORK);
		}
	}
}
