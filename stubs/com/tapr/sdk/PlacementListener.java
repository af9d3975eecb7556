/*
 * Stand-in for TapResearch (see TapResearch).
 */
package com.tapr.sdk;

public interface PlacementListener {
    void onPlacementReady(TRPlacement placement);
}
