/*
 * Stand-in for ironSource (see IronSource): the integration check logs that only the stand-in is
 * there.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "ironSource stand-in: no mediation adapters");
    }
}
