/*
 * Wraps a native pointer to initialisation settings. Each getter passes the stored pointer to a
 * native method, so every call reads the value from the native side and nothing is cached in Java.
 */
package com.velsavio.ads.ulam.utilities;

import java.util.Map;

@SuppressWarnings("unused") // The cppPointer is used by CPP
public class AdapterInitialisationParametersCompanion {

    final private long cppPointer;

    public  AdapterInitialisationParametersCompanion(long cppPointer) { this.cppPointer = cppPointer; }

    public long getCppPointer() { return cppPointer; }

    private native String getCppAppKey(long cppPointer);
    private native String[] getCppZoneIds(long cppPointer);
    private native Map<String, String> getCppInitialisationParams(long cppPointer);
    private native boolean getCppUseInterstitials(long cppPointer);
    private native boolean getCppUseRewardedVideos(long cppPointer);

    /**
     * VungleAdapter reads only the app key from this object.
     */
    public String getAppKey() { return getCppAppKey(cppPointer); }

    public String[] getZoneIds() { return getCppZoneIds(cppPointer); }

    public Map<String, String>  getInitialisationParams() { return getCppInitialisationParams(cppPointer); }

    public boolean              shouldUseInterstitials() { return getCppUseInterstitials(cppPointer); }

    public boolean              shouldUseRewardedVideos() { return getCppUseRewardedVideos(cppPointer); }
}
