/*
 * Connects TapResearch survey walls to native code: initialize configures the SDK and ties a
 * reward listener to the activity lifecycle, load asks for a placement and reports whether it has
 * a survey wall, and show opens the wall of the last stored placement. The latest placement, the
 * stored user ID and the initialized flag are static state shared by these calls. initialize is
 * expected before load, while setUserId may come before or after it.
 */
package com.velsavio.ads.tapresearch;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.tapr.sdk.PlacementListener;
import com.tapr.sdk.RewardListener;
import com.tapr.sdk.SurveyListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TRReward;
import com.tapr.sdk.TapResearch;

public class TapResearchSurveysWrapper {

    private static final String TAPRESEARCH_NETWORK = "TapResearch";
    private final static String ERROR_NO_SURVEYS_FOUND = "No Surveys were found for this user";
    /**
     * Created once and installed on the SDK only while the activity is resumed; the activity
     * listener removes it on pause.
     */
    private static RewardListener rewardListener;
    /**
     * The most recent ready placement whose code is not -1; show uses it, and each such load
     * replaces it.
     */
    private static TRPlacement s_placement;
    private static TapResearchActivityListener s_activityListener;
    private static boolean s_initialized = false;
    /**
     * Kept so that an ID set before initialize is applied by initialize.
     */
    private static String s_userId;

    /**
     * Configures the SDK with the client ID and the current activity and marks the wrapper
     * initialized, so that a user ID stored before reaches the SDK. Always returns true.
     */
    public static boolean initialize(String surveyID, String clientID) {
        TapResearch.configure(clientID, Velsavio.getActivity());
        s_initialized = true;
        if (s_userId != null) {
            setUserId(s_userId);
        }

        if (rewardListener == null) {
            rewardListener = new RewardListener() {
                @Override
                public void onDidReceiveReward(TRReward reward) {
                    // Rewards are forwarded with the placement identifier the reward carries, not
                    // the one in s_placement.
                    onSurveyRewarded(reward.getPlacementIdentifier(), TAPRESEARCH_NETWORK, reward.getCurrencyName(), reward.getRewardAmount());
                }
            };
        }

        if (s_activityListener == null) {
            s_activityListener = new TapResearchActivityListener();

            Velsavio.addListener(s_activityListener);

            // The listener is driven through start and resume at once, so the reward listener is
            // installed now rather than at the next activity resume.
            s_activityListener.onStart();
            s_activityListener.onResume();
        }

        return true;
    }

    public static void load(final String placementIdentifier) {
        TapResearch.getInstance().initPlacement(placementIdentifier, new PlacementListener() {
            @Override
            public void onPlacementReady(TRPlacement placement) {
                // A placement whose code is -1 is neither stored nor reported, so native code gets
                // no load callback for it.
                if (placement.getPlacementCode() != -1) {
                    s_placement = placement;

                    // A stored placement without a survey wall still replaces s_placement but is
                    // reported as a failure.
                    if (s_placement.isSurveyWallAvailable()) {
                        onSurveyLoadSuccess(placementIdentifier, TAPRESEARCH_NETWORK);
                    } else {
                        onSurveyLoadFailure(placementIdentifier, TAPRESEARCH_NETWORK, ERROR_NO_SURVEYS_FOUND);
                    }
                }
            }
        });
    }

    private static class TapResearchActivityListener extends AbstractActivityListener {
        /**
         * Lets only the first resume after each pause install the reward listener again.
         */
        private boolean ignoreNextResume = false;

        @Override
        public void onPause() {
            ignoreNextResume = false;
            TapResearch.getInstance().setRewardListener(null);
        }

        @Override
        public void onResume() {
            if (!ignoreNextResume) {
                ignoreNextResume = true;
                TapResearch.getInstance().setRewardListener(rewardListener);
            }
        }
    }

    /**
     * Stores the ID on every call; it reaches the SDK only once initialize has set s_initialized.
     */
    public static void setUserId(String userID) {
        s_userId = userID;

        if (s_initialized) {
            TapResearch.getInstance().setUniqueUserIdentifier(userID);
        }
    }

    public static void show() {
        // With no placement stored, show does nothing and reports nothing.
        if (s_placement != null) {
            s_placement.showSurveyWall(new SurveyListener() {
                @Override
                public void onSurveyWallOpened() {
                    // The identifier is read from s_placement when the wall opens or closes, not
                    // when show was called.
                    onSurveyShown(s_placement.getPlacementIdentifier(), TAPRESEARCH_NETWORK);
                }

                @Override
                public void onSurveyWallDismissed() {
                    onSurveyClosed(s_placement.getPlacementIdentifier(), TAPRESEARCH_NETWORK);
                }
            });
        }
    }

    /**
     * Native callbacks; the network name passed is always TapResearch.
     */
    private native static void onSurveyLoadSuccess(String surveyIdentifier, String networkName);

    private native static void onSurveyLoadFailure(String surveyIdentifier, String networkName, String errorDescription);

    private native static void onSurveyShown(String surveyIdentifier, String networkName);

    private native static void onSurveyClosed(String surveyIdentifier, String networkName);

    private native static void onSurveyRewarded(String surveyIdentifier, String networkName, String currencyName, int rewardAmount);
}
