/*
 * Stand-in for TapResearch (see TapResearch): a placement, with the code -1 when it could not be
 * made. Its survey wall opens and is closed again, as by a player who takes no survey.
 */
package com.tapr.sdk;

public class TRPlacement {
    private final String identifier;

    TRPlacement(String identifier) {
        this.identifier = identifier;
    }

    public String getPlacementIdentifier() {
        return identifier;
    }

    public int getPlacementCode() {
        return identifier == null || identifier.isEmpty() ? -1 : 0;
    }

    public boolean isSurveyWallAvailable() {
        return getPlacementCode() != -1;
    }

    public void showSurveyWall(SurveyListener listener) {
        TapResearch.answer(() -> {
            listener.onSurveyWallOpened();
            listener.onSurveyWallDismissed();
        });
    }
}
