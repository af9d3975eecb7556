/*
 * Wraps a native pointer to load settings. Each getter fetches its value through a native call
 * with that pointer on every call.
 */
package com.velsavio.ads.ulam.utilities;

@SuppressWarnings("unused") // The cppPointer is used by CPP
public class AdapterLoadParametersCompanion {

    final private long cppPointer;

    public  AdapterLoadParametersCompanion(long cppPointer) { this.cppPointer = cppPointer; }

    public long getCppPointer() { return cppPointer; }

    private native String getCppPlacementId(long cppPointer);
    private native String getCPPReward(long cppPointer);
    private native String getCPPUserId(long cppPointer);

    /**
     * Called up to three times in one deferred load replay, and each call goes to native code.
     */
    public String getPlacementId() { return getCppPlacementId(cppPointer); }

    public String getReward() { return getCPPReward(cppPointer); }

    public String getUserId() { return getCPPUserId(cppPointer); }

    }
