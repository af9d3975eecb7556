/*
 * Bridges the MoPub ads SDK to native code: each adapter instance holds a native identifier and
 * forwards interstitial and rewarded video events to static native callbacks tagged with it.
 * initializeSDK starts the SDK at most once, guarded by a static flag, on the Android UI thread
 * and registers the adapter for activity lifecycle events, which are passed on to MoPub. Load
 * requests made before the SDK reports initialization are parked in static fields and replayed
 * from the initialization listener, together with any consent set early. Loads and shows are
 * queued on the UI thread, while the show methods check readiness on the calling thread and return
 * false when nothing is ready.
 */
package com.velsavio.ads.ulam;

import android.util.Log;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

public class MoPubAdapter extends AbstractActivityListener {
    /**
     * Passed unchanged to every native callback so the native side can tell which adapter an event
     * belongs to.
     */
    private String nativeIdentifier = null;

    /**
     * Created on the UI thread by loadInterstitial and set back to null when it fails to load or
     * is dismissed, which lets the next load create a fresh one.
     */
    private MoPubInterstitial interstitial = null;
    private MoPubAdapter.MoPubInterstitialListener interstitialListener = null;

    /**
     * Static state is shared by all adapters, so the pending-load fields hold one deferred request
     * per ad kind, not one per adapter.
     */
    private static boolean s_initialized = false;
    private static boolean s_loadInterstitialAfterInitialization = false;
    private static String s_interstitialAdUnit;
    private static MoPubAdapter s_interstitialRequester;


    /**
     * Created empty in initializeSDK, which means no mediation-specific settings are sent with
     * rewarded video loads.
     */
    private static MediationSettings[] s_mediationSettings;
    private static PersonalInfoManager s_personalInfoManager;
    /**
     * Last consent value given; kept so it can be applied after initialization if the SDK was not
     * ready at the time of the call.
     */
    private static boolean s_userTargetedAdsConsent;

    private CustomMoPubRewardedVideoListener rewardedVideoListener = null;
    private static boolean s_loadRewardedVideoAfterInitialization = false;
    private static String s_rewardedVideoAdUnit;
    private static MoPubAdapter s_rewardedVideoRequester;
    private static String s_userId;
    /**
     * Set when consent arrives before the SDK or its personal info manager is available; the init
     * listener then replays the stored value.
     */
    private static boolean shouldSetGDPROnInit = false;

    /**
     * Implemented in native code; each receives the adapter's nativeIdentifier, and the error
     * variants get a string joining the error's int code and its text with a colon.
     */
    private static native void onInterstitialDidLoad(String nativeIdentifier);
    private static native void onInterstitialDidFailToLoadWithError(String nativeIdentifier, String error);

    private static native void onInterstitialDidClick(String nativeIdentifier);
    private static native void onInterstitialDidClose(String nativeIdentifier);

    private static native void onInterstitialDidOpen(String nativeIdentifier);
    private static native void onInterstitialDidFailToShowWithError(String nativeIdentifier, String error);

    private static native void onRewardedVideoDidLoad(String nativeIdentifier);
    private static native void onRewardedVideoDidFailToLoadWithError(String nativeIdentifier, String error);

    private static native void onRewardedVideoDidClick(String nativeIdentifier);
    private static native void onRewardedVideoDidClose(String nativeIdentifier);

    private static native void onRewardedVideoDidOpen(String nativeIdentifier);
    private static native void onRewardedVideoDidFailToShowWithError(String nativeIdentifier, String error);
    private static native void onRewardedVideoDidReward(String nativeIdentifier, String rewardLabel, int rewardAmount);


    /**
     * DEBUG when enabled, INFO otherwise; the level is set on the SDK's logger as a whole, not per
     * adapter.
     */
    public static void setLoggingDebug(boolean enable){
        if (enable) {
            MoPubLog.setLogLevel(MoPubLog.LogLevel.DEBUG);
        }else{
            MoPubLog.setLogLevel(MoPubLog.LogLevel.INFO);
        }
    }

    /**
     * Applies consent immediately when possible, otherwise records it for initialization; repeated
     * calls before initialization just overwrite the stored value, so the last one wins.
     */
    public static void setUserTargetedAdsConsent(boolean consent){
        s_userTargetedAdsConsent = consent;
        if(MoPub.isSdkInitialized() && s_personalInfoManager != null){
            if(s_userTargetedAdsConsent) {
                s_personalInfoManager.grantConsent();
            } else {
                s_personalInfoManager.revokeConsent();
            }
        }else{
            shouldSetGDPROnInit = true;
        }
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.e("MCAds - MoPub Adapter", "MoPub SDK Initialization finished!");

                // The replay goes through setUserTargetedAdsConsent, which now sees an initialized
                // SDK and its personal info manager and can grant or revoke.
                s_personalInfoManager = MoPub.getPersonalInformationManager();
                if (shouldSetGDPROnInit) {
                    setUserTargetedAdsConsent(s_userTargetedAdsConsent);
                }

                // Flags are cleared before the load runs, so the call sees an initialized SDK and
                // queues the request instead of deferring again. Only the last ad unit requested
                // before initialization is kept, and it loads on the adapter that requested it.
                if (s_loadInterstitialAfterInitialization) {
                    s_loadInterstitialAfterInitialization = false;
                    s_interstitialRequester.loadInterstitial(s_interstitialAdUnit);
                }

                if(s_loadRewardedVideoAfterInitialization){
                    s_loadRewardedVideoAfterInitialization = false;
                    s_rewardedVideoRequester.loadRewardedVideo(s_rewardedVideoAdUnit, s_userId);
                }
            }
        };
    }

    public MoPubAdapter(String nativeIdentifier) {
        this.nativeIdentifier = nativeIdentifier;
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the flag check. The flag is set before
     * the SDK finishes, so later calls return true while initialization is still under way, which
     * is why loads check MoPub.isSdkInitialized instead. Only the first caller is added as a
     * lifecycle listener, so onPause, onResume and onStop reach MoPub through that instance alone.
     */
    public synchronized boolean initializeSDK(String adUnitId) {
        if (s_initialized) {
            return true;
        }

        s_initialized = true;
        s_mediationSettings = new MediationSettings[0];

        Velsavio.addListener(this);

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(adUnitId);
                // The listener from initSdkListener runs the deferred consent and load work once
                // the SDK reports completion.
                MoPub.initializeSdk(Velsavio.getActivity(), configBuilder.build(), initSdkListener());
            }
        });

        return true;
    }

    /**
     * Always returns true; true means the request was queued or parked, not that an ad loaded,
     * which is reported later through onInterstitialDidLoad or the failure callback.
     */
    public boolean loadInterstitial(final String adUnitId) {
        // Created once per adapter and reused for every interstitial it creates.
        if (interstitialListener == null) {
            interstitialListener = new MoPubAdapter.MoPubInterstitialListener();
        }

        // Before initialization nothing is queued; a later call from another adapter takes over
        // the parked request and its ad unit.
        if (!MoPub.isSdkInitialized()) {
            s_loadInterstitialAfterInitialization = true;
            s_interstitialAdUnit = adUnitId;
            s_interstitialRequester = this;

            return true;
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // If an interstitial already exists, whether loading, ready or shown, the call
                // does nothing and keeps its ad unit; a new one is made only after failure or
                // dismissal cleared the field.
                if (interstitial == null) {
                    interstitial = new MoPubInterstitial(Velsavio.getActivity(), adUnitId);
                    interstitial.setInterstitialAdListener(interstitialListener);
                    interstitial.load();
                }
            }
        });

        return true;
    }

    /**
     * Same deferral scheme as loadInterstitial, with the user id stored as well; always returns
     * true.
     */
    public boolean loadRewardedVideo(final String adUnitId, final String userId) {

        if(rewardedVideoListener == null){
            rewardedVideoListener = new CustomMoPubRewardedVideoListener();
        }

        if(!MoPub.isSdkInitialized()){
            s_loadRewardedVideoAfterInitialization = true;
            s_rewardedVideoAdUnit = adUnitId;
            s_userId = userId;
            s_rewardedVideoRequester = this;

            return true;
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // The listener is registered through a static call, so events are reported with
                // the identifier of whichever adapter loaded most recently.
                MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);

                // Only the user id is supplied here; the first argument is an empty string and the
                // other two are null.
                MoPubRewardedVideoManager.RequestParameters requestParameters = new MoPubRewardedVideoManager.RequestParameters("", null, null, userId);
                MoPubRewardedVideos.loadRewardedVideo(adUnitId, requestParameters, s_mediationSettings);
            }
        });

        return true;
    }

    private boolean ignoreNextResume = false;

    @Override
    public void onPause() {
        // the first resume after a pause is forwarded; repeated resumes without a pause are ignored
        ignoreNextResume = false;

        MoPub.onPause(Velsavio.getActivity());
    }

    @Override
    public void onResume() {
        // ignoreNextResume starts false, so the first resume after startup is forwarded too.
        if (!ignoreNextResume) {
            ignoreNextResume = true;

            MoPub.onResume(Velsavio.getActivity());
        }
    }

    @Override
    public void onStop() {
        MoPub.onStop(Velsavio.getActivity());
    }

    /**
     * Readiness is checked on the calling thread while show runs later on the UI thread; false
     * means nothing was queued.
     */
    public boolean showInterstitial() {
        if (MoPub.isSdkInitialized() && interstitial != null && interstitial.isReady()) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                     interstitial.show();
                }
            });

            return true;
        }

        Log.e("MCAds - MoPub Adapter", "Trying to show a MoPub Interstitial that is not ready!");
        return false;
    }

    /**
     * Readiness is looked up by ad unit in the SDK, not by adapter, so any ad unit loaded earlier
     * can be shown here; customParameter goes to the SDK with the show call.
     */
    public boolean showRewardedVideo(final String adUnitId, final String customParameter){

        if (MoPub.isSdkInitialized() && MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    MoPubRewardedVideos.showRewardedVideo(adUnitId, customParameter);
                }
            });

            return true;
        }

        Log.e("MCAds - MoPub Adapter", "Trying to show a MoPub Rewarded Video that is not ready!");
        return false;
    }

    /**
     * Each callback compares the event's interstitial with the current field, so events from an
     * interstitial that was already cleared or replaced are dropped.
     */
    private class MoPubInterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial eventInterstitial) {
            if (interstitial == eventInterstitial) {
                onInterstitialDidLoad(MoPubAdapter.this.nativeIdentifier);
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial eventInterstitial, MoPubErrorCode errorCode) {
            if (interstitial == eventInterstitial){
                // Destroying and clearing on failure lets the next loadInterstitial pass its null
                // check and create a new interstitial.
                interstitial.destroy();
                interstitial = null;

                // Same code-and-text format as the rewarded video error callbacks below.
                onInterstitialDidFailToLoadWithError(MoPubAdapter.this.nativeIdentifier, "" + errorCode.getIntCode() + ": " + errorCode.toString());
            }
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial eventInterstitial) {
            if (interstitial == eventInterstitial){
                onInterstitialDidOpen(MoPubAdapter.this.nativeIdentifier);
            }
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial eventInterstitial) {
            if (interstitial == eventInterstitial) {
                onInterstitialDidClick(MoPubAdapter.this.nativeIdentifier);
            }
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial eventInterstitial) {
            if (interstitial == eventInterstitial) {
                // The listener is detached before destroy so no further callbacks come from that
                // object; clearing the field lets the next load start fresh.
                interstitial.setInterstitialAdListener(null);
                interstitial.destroy();
                interstitial = null;

                onInterstitialDidClose(MoPubAdapter.this.nativeIdentifier);
            }
        }
    }

    /**
     * Unlike the interstitial listener, these callbacks forward every event without checking which
     * ad unit it came from.
     */
    private class CustomMoPubRewardedVideoListener implements MoPubRewardedVideoListener  {

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            onRewardedVideoDidLoad(MoPubAdapter.this.nativeIdentifier);

        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            onRewardedVideoDidFailToLoadWithError(MoPubAdapter.this.nativeIdentifier, "" + errorCode.getIntCode() + ": " + errorCode.toString());

        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            onRewardedVideoDidOpen(MoPubAdapter.this.nativeIdentifier);

        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            onRewardedVideoDidFailToShowWithError(MoPubAdapter.this.nativeIdentifier, "" + errorCode.getIntCode() + ": " + errorCode.toString());
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            onRewardedVideoDidClick(MoPubAdapter.this.nativeIdentifier);

        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            onRewardedVideoDidClose(MoPubAdapter.this.nativeIdentifier);
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
            // Only the reward label and amount are passed on; the set of ad unit ids is not used.
            onRewardedVideoDidReward(MoPubAdapter.this.nativeIdentifier, reward.getLabel(), reward.getAmount());
        }
    }
}
