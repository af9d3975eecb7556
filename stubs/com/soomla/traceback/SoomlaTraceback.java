/*
 * Stand-in for Soomla Traceback, an ad-tracking service that is not rebuilt here: it keeps what
 * it is given; nothing reaches the network.
 */
package com.soomla.traceback;

import android.app.Activity;

public class SoomlaTraceback {
    private static final SoomlaTraceback instance = new SoomlaTraceback();
    public String appKey;
    public SoomlaConfig config;
    public String userId;
    public Boolean userConsent;

    public static SoomlaTraceback getInstance() {
        return instance;
    }

    public void initialize(Activity activity, String appKey, SoomlaConfig config) {
        this.appKey = appKey;
        this.config = config;
        userId = config.userId;
    }

    public void changeUserId(String userId) {
        this.userId = userId;
    }

    public void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
