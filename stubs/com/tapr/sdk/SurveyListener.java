/*
 * Stand-in for TapResearch (see TapResearch).
 */
package com.tapr.sdk;

public interface SurveyListener {
    void onSurveyWallOpened();

    void onSurveyWallDismissed();
}
