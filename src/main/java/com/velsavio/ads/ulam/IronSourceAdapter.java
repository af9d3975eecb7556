/*
 * Bridges a demand-only ad mediation SDK to the generic adapter layer for interstitials and
 * rewarded videos. initializeSDK queues a one-time setup block that registers a lifecycle
 * listener, installs SDK listeners, initialises only the requested ad units and then sets the
 * shared initialised flag, which load calls check first. Loads and shows are queued on the Android
 * UI thread, and their results come back through the nested listeners, which forward each event to
 * GenericAdapter callbacks tagged with the network name. Two static sets record placements whose
 * ad is ready, so a second load of a cached placement is refused until a show clears it.
 */
package com.velsavio.ads.ulam;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.velsavio.ads.NetworkInitialisationHelper;
import com.velsavio.ads.ulam.utilities.AdapterInitialisationParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterLoadParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterShowParametersCompanion;
import com.velsavio.ads.ulam.utilities.AdapterUtils;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IronSourceAdapter extends GenericAdapter {

	public static final String DEBUG_TAG = "MCAds - Ironsource";
	private static final String NETWORK = "ironsource";

	/**
	 * Set only at the end of the queued setup block, before success is reported, so it stays false
	 * between initializeSDK returning and that block running, and loads in that window return
	 * RequestFailed.
	 */
	private static boolean s_initialized = false;
	private static IronsourceInterstitialListener s_interstitialListener;
	private static IronsourceRewardedVideoListener s_rewardedVideoListener;
	private static IronsourceActivityListener s_activityListener;
	/**
	 * Kept so each rewarded show can re-apply it as the dynamic user id; it stays empty until
	 * setUserId runs.
	 */
	private static String s_userId = "";
	private static IronsourceLogListener s_logListener;

	/**
	 * Placement ids are added when the SDK reports an ad ready and removed only by the matching
	 * show call.
	 */
	private static Set<String> interstitialsLoaded = Collections.synchronizedSet(new HashSet<String>());
	private static Set<String> rewardedVideosLoaded = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Returns true both when already initialised and when setup was merely queued, so the result
	 * does not mean the SDK is ready; callers needing that must check isSDKInitialized.
	 */
	public static synchronized boolean initializeSDK(final AdapterInitialisationParametersCompanion initParameters) {
		if (s_initialized) {
			return true;
		}

		NetworkInitialisationHelper.getSharedInstance().queueAdapterInitialisationBlock(new Runnable() {
			@Override
			public void run() {

				s_activityListener = new IronsourceActivityListener();
				Velsavio.addListener(s_activityListener);
				// Calling onStart and onResume by hand gives the SDK a resume at setup time
				// instead of waiting for the next activity resume.
				s_activityListener.onStart();
				s_activityListener.onResume();

				long initializationStartTimestamp = System.currentTimeMillis();

				if (initParameters.shouldUseInterstitials()) {
					s_interstitialListener = new IronsourceInterstitialListener();
					IronSource.setISDemandOnlyInterstitialListener(s_interstitialListener);
					// Each ad unit is initialised by its own call and only if the parameters
					// request it, so a disabled unit never gets a listener.
					IronSource.initISDemandOnly(Velsavio.getActivity().getApplicationContext(), initParameters.getAppKey(), IronSource.AD_UNIT.INTERSTITIAL);
				}

				if (initParameters.shouldUseRewardedVideos()) {
					s_rewardedVideoListener = new IronsourceRewardedVideoListener();
					IronSource.setISDemandOnlyRewardedVideoListener(s_rewardedVideoListener);
					IronSource.initISDemandOnly(Velsavio.getActivity().getApplicationContext(), initParameters.getAppKey(), IronSource.AD_UNIT.REWARDED_VIDEO);
				}

				// Success is reported without any check, with the seconds elapsed since the
				// timestamp taken above, once a load asked for in answer can go ahead.
				s_initialized = true;
				GenericAdapter.onNetworkSDKInitialised(NETWORK, true, AdapterUtils.timeIntervalInSeconds(initializationStartTimestamp));
			}

		});
		return true;
	}

	public static boolean isSDKInitialized() {
		return s_initialized;
	}

	public static int loadInterstitial(final AdapterLoadParametersCompanion loadParameters) {
		if (!s_initialized) {
			return AdapterUtils.AdLoadState.RequestFailed.getValue();
		}

		// A placement whose ad is already ready is refused: loading "A" again after its ready
		// callback returns RequestFailed until showInterstitial for "A" runs.
		if (interstitialsLoaded.contains(loadParameters.getPlacementId())) {
			Log.e(DEBUG_TAG, "Ironsource can only have one interstitial cached per instance id");
			return AdapterUtils.AdLoadState.RequestFailed.getValue();
		}

		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// The listener is set again before every load; if interstitials were not enabled
				// at setup it is null and the load runs without one.
				if (s_interstitialListener != null) {
					IronSource.setISDemandOnlyInterstitialListener(s_interstitialListener);
				}
				IronSource.loadISDemandOnlyInterstitial(Velsavio.getActivity(), loadParameters.getPlacementId());
			}
		});
		// Requested only means the load was queued; the outcome arrives later through
		// onInterstitialAdReady or onInterstitialAdLoadFailed.
		return AdapterUtils.AdLoadState.Requested.getValue();
	}

	public static int loadRewardedVideo(final AdapterLoadParametersCompanion loadParameters) {
		if (!s_initialized) {
			return AdapterUtils.AdLoadState.RequestFailed.getValue();
		}

		// Same one-cached-ad-per-placement rule as for interstitials, keyed by the rewarded set.
		if (rewardedVideosLoaded.contains(loadParameters.getPlacementId())) {
			Log.e(DEBUG_TAG, "Ironsource can only have one rewarded video cached per instance id");
			return AdapterUtils.AdLoadState.RequestFailed.getValue();
		}

		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				if (s_rewardedVideoListener != null) {
					IronSource.setISDemandOnlyRewardedVideoListener(s_rewardedVideoListener);
				}
				IronSource.loadISDemandOnlyRewardedVideo(Velsavio.getActivity(), loadParameters.getPlacementId());
			}
		});
		return AdapterUtils.AdLoadState.Requested.getValue();
	}

	public static void setCCPADataProtectionPolicy(boolean consent) {
		// do_not_sell is the inverse of the consent
		IronSource.setMetaData("do_not_sell", consent ? "false" : "true");
	}

	public static void setGDPRDataProtectionPolicy(boolean consent) {
		IronSource.setConsent(consent);
	}

	/**
	 * The log listener is installed at most once; passing false leaves an installed listener in
	 * place.
	 */
	public static void setLoggingDebug(boolean enable) {
		if (enable && s_logListener == null) {
			s_logListener = new IronsourceLogListener();
			IronSource.setLogListener(s_logListener);
		}
	}

	public static void setUserId(String userId) {
		s_userId = userId;
		IronSource.setUserId(userId);
	}

	public static boolean showInterstitial(final AdapterShowParametersCompanion showParameters) {
		// The cached mark is cleared before the readiness check, so even a show that returns false
		// lets the placement be loaded again.
		interstitialsLoaded.remove(showParameters.getPlacementId());

		// Readiness is checked on the calling thread, while the show itself is queued for the UI
		// thread.
		if (!IronSource.isISDemandOnlyInterstitialReady(showParameters.getPlacementId())) {
			Log.e(DEBUG_TAG, "Ironsource has no interstitial available!");
			return false;
		}

		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				IronSource.showISDemandOnlyInterstitial(showParameters.getPlacementId());
			}
		});
		return true;
	}

	public static boolean showRewardedVideo(final AdapterShowParametersCompanion showParameters) {
		rewardedVideosLoaded.remove(showParameters.getPlacementId());

		if (!IronSource.isISDemandOnlyRewardedVideoAvailable(showParameters.getPlacementId())) {
			Log.e(DEBUG_TAG, "Ironsource has no rewarded video available!");
			return false;
		}

		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				// Server parameters are cleared first so custom parameters from an earlier show do
				// not carry over, and the stored user id is re-applied before the new ones are
				// set.
				IronSource.clearRewardedVideoServerParameters();
				IronSource.setDynamicUserId(s_userId);
				IronSource.setRewardedVideoServerParameters(showParameters.getCustomParameters());
				IronSource.showISDemandOnlyRewardedVideo(showParameters.getPlacementId());
			}
		});
		return true;
	}

	private static class IronsourceLogListener implements LogListener {
		@Override
		public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
			// Only the numeric value and the message are logged; the tag is dropped.
			Log.d("IronSource", String.valueOf(logLevel) + " - " + message);
		}
	}

	private static class IronsourceActivityListener extends AbstractActivityListener {

		/**
		 * Collapses repeated resumes: the first resume forwards to the SDK and sets this, later
		 * resumes are ignored until a pause clears it, so the manual resume at setup followed by a
		 * real resume yields one SDK call.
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

	private static class IronsourceInterstitialListener implements ISDemandOnlyInterstitialListener {
		@Override
		public void onInterstitialAdClicked(String placementId) {
			onInterstitialClicked(placementId, NETWORK);
		}

		@Override
		public void onInterstitialAdClosed(String placementId) {
			onInterstitialDismissed(placementId, NETWORK);
		}

		@Override
		public void onInterstitialAdLoadFailed(String placementId, IronSourceError ironSourceError) {
			// Interstitial errors are passed as "code: message", whereas the rewarded listener
			// passes only the message.
			onInterstitialFailedToLoad(ironSourceError.getErrorCode() + ": " + ironSourceError.getErrorMessage(), placementId, NETWORK);
		}

		@Override
		public void onInterstitialAdOpened(String placementId) {
			onInterstitialShown(placementId, NETWORK);
		}

		@Override
		public void onInterstitialAdReady(String placementId) {
			// Marking before forwarding means a load request made from inside the forwarded
			// callback is already refused for this placement.
			interstitialsLoaded.add(placementId);
			onInterstitialLoaded(placementId, NETWORK);
		}

		@Override
		public void onInterstitialAdShowFailed(String placementId, IronSourceError ironSourceError) {
			onInterstitialFailedToShow(ironSourceError.getErrorCode() + ": " + ironSourceError.getErrorMessage(), placementId, NETWORK);
		}
	}

	private static class IronsourceRewardedVideoListener implements ISDemandOnlyRewardedVideoListener {
		@Override
		public void onRewardedVideoAdClicked(String placementId) {
			onRewardedVideoClicked(placementId, NETWORK);
		}

		@Override
		public void onRewardedVideoAdClosed(String placementId) {
			onRewardedVideoDismissed(placementId, NETWORK);
		}

		@Override
		public void onRewardedVideoAdLoadFailed(String placementId, IronSourceError ironSourceError) {
			// Only the error message is forwarded here, without the error code.
			onRewardedVideoFailedToLoad(ironSourceError.getErrorMessage(), placementId, NETWORK);
		}

		@Override
		public void onRewardedVideoAdLoadSuccess(String placementId) {
			// Recorded before forwarding, so loadRewardedVideo refuses this placement until
			// showRewardedVideo clears it.
			rewardedVideosLoaded.add(placementId);
			onRewardedVideoLoaded(placementId, NETWORK);
		}

		@Override
		public void onRewardedVideoAdOpened(String placementId) {
			onRewardedVideoShown(placementId, NETWORK);
		}

		@Override
		public void onRewardedVideoAdRewarded(String placementId) {
			// The SDK callback carries no reward details, so an empty reward name and an amount of
			// 0 are forwarded.
			onRewardedVideoRewarded(placementId, "", 0, NETWORK);
		}

		@Override
		public void onRewardedVideoAdShowFailed(String placementId, IronSourceError ironSourceError) {
			onRewardedVideoFailedToShow(ironSourceError.getErrorMessage(), placementId, NETWORK);
		}
	}
}
