/*
 * Stand-in for MoPub (see MoPub).
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
