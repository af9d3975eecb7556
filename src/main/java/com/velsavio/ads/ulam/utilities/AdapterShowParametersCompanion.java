/*
 * Wraps a native pointer to show settings. The placement id, custom parameters and user id are
 * fetched from native code on each call.
 */
package com.velsavio.ads.ulam.utilities;

import java.util.Map;

@SuppressWarnings("unused") // The cppPointer is used by CPP
public class AdapterShowParametersCompanion {

    final private long cppPointer;

    public  AdapterShowParametersCompanion(long cppPointer) { this.cppPointer = cppPointer; }

    public long getCppPointer() { return cppPointer; }

    private native String getCppPlacementId(long cppPointer);
    private native Map<String, String> getCppCustomParameters(long cppPointer);
    private native String getCPPUserId(long cppPointer);

    public String getPlacementId() { return getCppPlacementId(cppPointer); }

    /**
     * showRewardedVideo uses only the first value this map yields.
     */
    public Map<String, String> getCustomParameters() { return getCppCustomParameters(cppPointer); }

    public String getUserId() { return getCPPUserId(cppPointer); }
}
