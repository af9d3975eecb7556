/*
 * Wraps Tapjoy offerwall placements for the game's native layer. initialize starts a one-time
 * Tapjoy connect, and only its success callback marks the wrapper initialized, sets the stored
 * user id and activity, and creates the shared placement listener. load creates or reuses a cached
 * TJPlacement per name and requests content, and show displays it once ready, so calls must go
 * initialize, wait for connect, load, then show. Placement events reach native code through the
 * listener with the network name "Tapjoy". The privacy setters change Tapjoy's privacy policy
 * object directly.
 */
package com.velsavio.ads.tapjoy;

import android.util.Log;

import com.velsavio.framework.Velsavio;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;

public class TapjoyOfferwallsWrapper
{
    private static class TapjoyPlacementListener implements TJPlacementListener {
        @Override
        public void onRequestSuccess(final TJPlacement placement) {
          // Check if there is content available for this placement
          if (!placement.isContentAvailable()) {
            TapjoyOfferwallsWrapper.onOfferwallLoadFailure(placement.getName(), TAPJOY_NETWORK, ERROR_NO_INVENTORY);
          }
        }
        @Override
        public void onRequestFailure(final TJPlacement placement, final TJError error) {
          TapjoyOfferwallsWrapper.onOfferwallLoadFailure(placement.getName(), TAPJOY_NETWORK, error.message);
        }

        @Override
        public void onContentReady(final TJPlacement placement) {
          TapjoyOfferwallsWrapper.onOfferwallLoadSuccess(placement.getName(), TAPJOY_NETWORK);
        }

        @Override
        public void onContentShow(final TJPlacement placement) {
          TapjoyOfferwallsWrapper.onOfferwallShown(placement.getName(), TAPJOY_NETWORK);
        }

        @Override
        public void onContentDismiss(final TJPlacement placement) {
          TapjoyOfferwallsWrapper.onOfferwallClosed(placement.getName(), TAPJOY_NETWORK);
        }

        @Override
        public void onPurchaseRequest(final TJPlacement placement, final TJActionRequest request, final String productId) {}

        @Override
        public void onRewardRequest(final TJPlacement placement, final TJActionRequest request, final String itemId, final int quantity) {
          TapjoyOfferwallsWrapper.onOfferwallRewarded(placement.getName(), TAPJOY_NETWORK, itemId, quantity);
        }

        @Override
        public void onClick(final TJPlacement placement) {
          TapjoyOfferwallsWrapper.onOfferwallClicked(placement.getName(), TAPJOY_NETWORK);
        }

        /**
         * Message sent as the error text when a request returns without content.
         */
        private final String ERROR_NO_INVENTORY = "Tapjoy does not have Ad Inventory for this Offerwall";
    }

    private native static void onOfferwallShown(String placementName, String networkName);
    private native static void onOfferwallRewarded(String placementName,  String networkName, String itemId, int quantity);
    private native static void onOfferwallLoadFailure(String placementName, String networkName, String errorMessage);
    private native static void onOfferwallLoadSuccess(String placementName, String networkName);
    private native static void onOfferwallClosed(String placementId, String networkName);
    private native static void onOfferwallClicked(String placementName, String networkName);
    private native static void callSDKInitializedCallback();

    private static final String ERROR_NETWORK_NOT_INITIALIZED = "Error: Couldn't request an ad because Tapjoy is not yet initialized.";
    private static final String ERROR_PLACEMENT_NOT_INITIALIZED = "Error: Initialize the placement before trying to show.";
    private static final String ERROR_PLACEMENT_CONTENT_NOT_READY = "Error: The content of the Tapjoy Offerwall is not yet ready to show.";
    private static final String TAG = "MCAds - TapjoyOW";

    /**
     * True only after a successful connect and cleared on connect failure; load and show refuse to
     * work while it is false.
     */
    private static boolean s_initialized = false;
    /**
     * Set once connect has been started, whatever its outcome, so after a failed connect later
     * initialize calls return true without reconnecting.
     */
    private static boolean s_hasRunInitOnce = false;
    /**
     * Kept so an id given before connect completes is applied in onConnectSuccess.
     */
    private static String s_userId;
    /**
     * Placements cached by name; entries are added by load and never removed, and show works only
     * for names already loaded.
     */
    private static HashMap<String, TJPlacement> s_placementsPerId = new HashMap<String, TJPlacement>();
    /**
     * Created in onConnectSuccess; load requires s_initialized, so it is non-null whenever load
     * creates a placement.
     */
    private static TJPlacementListener s_placementListener = null;

    private final static String TAPJOY_NETWORK = "Tapjoy";

    /**
     * Sets the Data Protection Policy for this game to CCPA.
     * @param consent A boolean to whether or not the user has accepted / denied the CCPA rules.
     */
    public static void setCCPADataProtectionPolicy(final boolean consent) {
      TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
      privacyPolicy.setSubjectToGDPR(false);
      // Also marks the user as not subject to GDPR; consent selects which of the two US privacy
      // strings is sent.
      privacyPolicy.setUSPrivacy((consent) ? "1YNN" : "1YYN");
    }

    /**
     * Sets the Data Protection Policy for this game to GDPR.
     * @param consent A boolean to whether or not the user has accepted / consented the GDPR.
     */
    public static void setGDPRDataProtectionPolicy(final boolean consent) {
      TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
      privacyPolicy.setSubjectToGDPR(true);
      // Marks the user as subject to GDPR and maps consent to "1" or "0".
      privacyPolicy.setUserConsent((consent) ? "1" : "0");
    }

    /**
     * Sets the debug logging for the Tapjoy SDK.
     * @param canDebug A boolean for whether to set the debug logging or not.
     */
    public static void setLoggingDebug(final boolean canDebug) {
      Tapjoy.setDebugEnabled(canDebug);
    }

    /**
     * Sets the non data protection policies for the Tapjoy SDK.
     */
    public static void setNoDataProtectionPolicy() {
      Tapjoy.getPrivacyPolicy().setSubjectToGDPR(false);
    }

    /**
     * Sets the user id for the Tapjoy SDK.
     * @param userId The user ID.
     */
    public static void setUserId(final String userId) {
      // Stored even before connect so it survives until onConnectSuccess; applied at once if
      // already connected.
      s_userId = userId;
      if (s_initialized) {
        Tapjoy.setUserID(userId);
      }
    }

    /**
     * Shows Tapjoy Ad Unit content.
     * @param placementName The placement ID.
     */
    public static void show(final String placementName) {
        // The placement check comes before the connect check, so an unknown name logs the
        // placement error even when Tapjoy is not connected.
        if (!s_placementsPerId.containsKey(placementName)) {
          Log.d(TAG, ERROR_PLACEMENT_NOT_INITIALIZED);
          return;
        }

        if (!s_initialized) {
          Log.d(TAG, ERROR_NETWORK_NOT_INITIALIZED);
          return;
        }

        TJPlacement placement = s_placementsPerId.get(placementName);
        // Mark: Only show the content of the Tapjoy Offerwall if the content is ready to be shown.
        if (placement.isContentReady()) {
          placement.showContent();
        } else {
          Log.d(TAG, ERROR_PLACEMENT_CONTENT_NOT_READY);
        }
    }

    /**
     * Loads Tapjoy Ad Unit data.
     * @param placementName Tapjoy placement ID.
     */
    public static boolean load(final String placementName) {
        // Returns false only when not connected; true means a request was issued, with its outcome
        // arriving through the listener callbacks.
        if (!s_initialized) {
          Log.d(TAG, ERROR_NETWORK_NOT_INITIALIZED);
          return false;
        }

        TJPlacement placement;
        // Reusing the cached placement keeps one object per name, which is the object show later
        // reads from the map.
        if (s_placementsPerId.containsKey(placementName)) {
          placement = s_placementsPerId.get(placementName);
        } else {
          placement = Tapjoy.getPlacement(placementName, s_placementListener);
          s_placementsPerId.put(placementName, placement);
        }

        placement.requestContent();
        return true;
    }

    /**
     * Not synchronized, so the once-only guard relies on calls from a single thread.
     */
    public static boolean initialize(final String appToken) {
      if (s_hasRunInitOnce) {
          return true;
      }

      Hashtable<String, Object> connectParams = new Hashtable<String, Object>();
      Tapjoy.connect(Velsavio.getActivity(), appToken, connectParams, new TJConnectListener() {
          @Override
          public void onConnectSuccess() {
            // Ignores repeated success callbacks so setup and the native initialized callback run
            // only once per connected state.
            if (s_initialized) {
              return;
            }
            s_initialized = true;

            if (s_userId != null) {
              Tapjoy.setUserID(s_userId);
            }
            if (s_placementListener == null) {
              s_placementListener = new TapjoyPlacementListener();
            }

            Tapjoy.setActivity(Velsavio.getActivity());
            TapjoyOfferwallsWrapper.callSDKInitializedCallback();
          }

          @Override
          public void onConnectFailure() {
            // A failed connect sends nothing to native code and leaves s_hasRunInitOnce set.
            s_initialized = false;
          }
      });

      // Set right after connect is started, before either callback runs.
      s_hasRunInitOnce = true;
      return true;
    }
}
