/*
 * Stand-in for AdColony (see AdColonyAppOptions): it keeps the options last given.
 */
package com.adcolony.sdk;

public class AdColony {
    public static AdColonyAppOptions appOptions;

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }
}
