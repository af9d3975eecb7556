/*
 * Shows one AdMob banner at a time for native code and reports its load, failure, click, show and
 * dismissal back through the native callbacks. init registers an activity listener and, on the UI
 * thread, creates the AdListener that load attaches to each new AdView, so init is meant to come
 * before load. load replaces the static bannerAd and prepares the static layout, show attaches
 * both to the activity, and removeBanner takes them off again. Every callback names the network
 * that findNetworkName picks from the banner's mediation response.
 */
package com.velsavio.ads.admob;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;
import com.velsavio.ads.BannerUtils;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class AdMobBannersWrapper {
    /**
     * The only live banner; load replaces it, removeBanner clears it, and the listener callbacks
     * read it rather than the AdView that raised them.
     */
    private static AdView bannerAd;
    private static final String TAG = AdMobBannersWrapper.class.getSimpleName();
    private static final String UNKNOWN_NETWORK = "UNKNOWN";
    private static final String LOAD_ERROR = "Failed to load banner because it was not created.";
    private static final String LOAD_FAIL_ERROR = "Failed to load banner. Error report not available because there was no banner created.";
    private static final String CLICK_ERROR = "Failed to report click because there was no banner created.";
    private static final String REMOVE_ERROR = "No banner to remove for the given ad unit ID.";
    private static final String SHOW_ERROR = "Failed to show banner because it was not created.";
    /**
     * Layout returned by BannerUtils.prepLayout for the requested position and passed back into it
     * on the next load; show adds the banner to it.
     */
    private static RelativeLayout s_Layout;
    private static AdMoBannersWrapperListener s_adMoblistener = null;
    private static AdMobActivityListener s_activityListener = null;

    /**
     * Matches the mediation adapter class name case-insensitively against a fixed list in order,
     * so the first listed name it contains wins: a name containing both "unity" and "admob" yields
     * Unity, since unity is tested first. A null banner, no response info, an empty adapter name
     * or no match all give UNKNOWN.
     */
    private static String findNetworkName(AdView banner) {

        if (banner == null) {
            return UNKNOWN_NETWORK;
        }

        //Check if it's a mediation response
        ResponseInfo responseInfo = banner.getResponseInfo();
        if (responseInfo == null) {
            return UNKNOWN_NETWORK;
        }

        // Get the Mediation Adapter Class
        String adapterName = responseInfo.getMediationAdapterClassName();
        if (adapterName != null && !adapterName.isEmpty()) {
            String lowerCaseAdapterName = adapterName.toLowerCase();

            if (lowerCaseAdapterName.contains("adcolony")) {
                return "AdColony";
            } else if (lowerCaseAdapterName.contains("facebook")) {
                return "Facebook";
            } else if (lowerCaseAdapterName.contains("mopub")) {
                return "MoPub";
            } else if (lowerCaseAdapterName.contains("ironsource")) {
                return "IronSource";
            } else if (lowerCaseAdapterName.contains("tapjoy")) {
                return "Tapjoy";
            } else if (lowerCaseAdapterName.contains("unity")) {
                return "Unity";
            } else if (lowerCaseAdapterName.contains("vungle")) {
                return "Vungle";
            } else if (lowerCaseAdapterName.contains("admob")) {
                return "AdMob";
            }
        }

        return UNKNOWN_NETWORK;
    }

    /**
     * The guard tests the listener that the queued task creates, so setup is skipped once that
     * task has run; the method always returns true.
     */
    public static boolean init() {
        if (s_adMoblistener == null) {
            s_activityListener = new AdMobActivityListener();
            Velsavio.addListener(s_activityListener);

            // The AdListener is built on the UI thread, where load later attaches it to each
            // AdView.
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                public void run() {
                    s_adMoblistener = new AdMoBannersWrapperListener();
                }
            });
        }

        return true;
    }

    /**
     * Runs on the UI thread. Each call destroys the previous banner and builds a new fixed-size
     * AdView in bannerAd, so later callbacks and calls refer only to the newest banner.
     */
    public static void load(final String adUnitId, final int adPosition, final boolean nonPersonalizedAds) {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                // The previous banner leaves its layout and is destroyed before it is replaced.
                if (bannerAd != null) {
                    if (bannerAd.getParent() != null)
                        ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
                    bannerAd.destroy();
                }

                // Built with the current activity as context; AdSize.BANNER is a fixed size that
                // onAdLoaded later converts to pixels.
                bannerAd = new AdView(Velsavio.getActivity());
                bannerAd.setAdSize(AdSize.BANNER);
                bannerAd.setAdUnitId(adUnitId);

                // One shared listener serves every banner, which is why its callbacks look at
                // bannerAd instead of their source.
                bannerAd.setAdListener(s_adMoblistener);

                AdRequest.Builder builder = new AdRequest.Builder();

                // The "npa" extra set to "1" on the AdMob adapter asks for non-personalized ads
                // for this request only.
                if (nonPersonalizedAds) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }

                bannerAd.loadAd(builder.build());

                // The layout is prepared after the load starts; the banner is added to it only in
                // show, so a loaded banner stays off screen until then.
                s_Layout = BannerUtils.prepLayout(adPosition, s_Layout);
            }
        });
    }

    /**
     * Turns the SDK callbacks into native calls for the current bannerAd; open, leave-application
     * and close are ignored, and each handled callback logs and returns when no banner exists.
     */
    private static class AdMoBannersWrapperListener extends AdListener {
        @Override
        public void onAdLoaded() {
            if (bannerAd == null) {
                Log.d(TAG, LOAD_ERROR);
                return;
            }
            // getAdSize gives density-independent units, so both sides are scaled by the screen
            // density and truncated: a 320 by 50 banner at density 2.625 becomes 840 by 131
            // pixels.
            int height = bannerAd.getAdSize().getHeight();
            int width = bannerAd.getAdSize().getWidth();
            final float screenDensity = BannerUtils.getScreenDensity();

            bannerAd.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * screenDensity), (int) (height * screenDensity)));

            onBannerLoaded(bannerAd.getAdUnitId(), findNetworkName(bannerAd));
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (bannerAd == null) {
                Log.d(TAG, LOAD_FAIL_ERROR);
                return;
            }

            // The SDK's integer error code reaches native code as its decimal string, so 3 becomes
            // "3".
            onBannerLoadFailed(bannerAd.getAdUnitId(), findNetworkName(bannerAd), Integer.toString(errorCode));
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClicked() {
            if (bannerAd == null) {
                Log.d(TAG, CLICK_ERROR);
                return;
            }

            onBannerClicked(bannerAd.getAdUnitId(), findNetworkName(bannerAd));


        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {

        }
    }

    /**
     * Acts only when the current banner has the given ad unit ID; any other ID, null included,
     * logs and returns false. Dismissal is reported at once on the calling thread, before the
     * queued view work runs.
     */
    public static boolean removeBanner(String adUnitId) {
        if (bannerAd != null && bannerAd.getAdUnitId().equals(adUnitId)) {
            onBannerDismissed(bannerAd.getAdUnitId(), findNetworkName(bannerAd));

            // The view work is queued to the UI thread, as in show; the banner and its layout
            // leave the screen, so that the next banner's show can add the layout again.
            final AdView banner = bannerAd;
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                public void run() {
                    // A banner that was loaded but never shown has no layout to leave.
                    ViewGroup layout = (ViewGroup) banner.getParent();
                    if (layout != null) {
                        layout.removeView(banner);
                        ((ViewGroup) layout.getParent()).removeView(layout);
                    }

                    // The banner is destroyed whether or not it was ever shown.
                    banner.destroy();
                }
            });
            // Cleared at once on the calling thread, so a following show or callback finds no
            // banner even before the queued task destroys it; that task works on its own reference
            // to the old banner.
            bannerAd = null;

            return true;
        } else {
            Log.d(TAG, REMOVE_ERROR);
            return false;
        }
    }

    /**
     * Queued to the UI thread; it logs and does nothing when load has not run yet or removeBanner
     * has cleared the banner. Shown is reported on every call that finds a banner, repeat calls
     * included.
     */
    public static void show() {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                if (bannerAd == null || s_Layout == null) {
                    Log.d(TAG, SHOW_ERROR);
                    return;
                }

                // The banner and the layout are added only where they are not attached yet, so a
                // second show, or a show after a reload, keeps them where they are.
                if (bannerAd.getParent() == null)
                    s_Layout.addView(bannerAd);
                // The layout goes into the activity's content with match-parent size.
                if (s_Layout.getParent() == null)
                    Velsavio.getActivity().addContentView(s_Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // Visibility is set on every call, whatever state the layout was left in.
                s_Layout.setVisibility(View.VISIBLE);

                // Shown is reported for the banner that the view work has just placed.
                onBannerShown(bannerAd.getAdUnitId(), findNetworkName(bannerAd));
            }
        });
    }

    /**
     * Implemented in native code; each receives the banner's ad unit ID as the placement
     * identifier and a name from findNetworkName.
     */
    private native static void onBannerLoaded(String adPlacementIdentifier, String networkName);

    private native static void onBannerLoadFailed(String adPlacementIdentifier, String networkName, String errorMessage);

    private native static void onBannerClicked(String adPlacementIdentifier, String networkName);

    private native static void onBannerDismissed(String adPlacementIdentifier, String networkName);

    private native static void onBannerShown(String adPlacementIdentifier, String networkName);

    /**
     * Ties the banner to the activity lifecycle: it pauses on pause, resumes on resume and is
     * destroyed on destroy.
     */
    private static class AdMobActivityListener extends AbstractActivityListener {
        /**
         * Set after a resume and cleared by a pause that finds a banner, so resume reaches the
         * banner at most once per such pause, while a first resume with no earlier pause also goes
         * through.
         */
        private boolean ignoreNextResume = false;

        @Override
        public void onPause() {
            if (bannerAd != null) {
                ignoreNextResume = false;
                bannerAd.pause();
            }
        }

        @Override
        public void onResume() {
            if (!ignoreNextResume) {
                if (bannerAd != null) {
                    ignoreNextResume = true;
                    bannerAd.resume();
                }
            }
        }

        @Override
        public void onDestroy() {
            // Destroys the banner but leaves bannerAd pointing at it.
            if (bannerAd != null) {
                bannerAd.destroy();
            }
        }
    }

}
