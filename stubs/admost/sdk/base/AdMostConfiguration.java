/*
 * Stand-in for AdMost (see AdMost): what it starts with.
 */
package admost.sdk.base;

import android.app.Activity;

public class AdMostConfiguration {
    public final String appId;
    /** Null when no consent was given. */
    public final Boolean userConsent;

    private AdMostConfiguration(Builder builder) {
        appId = builder.appId;
        userConsent = builder.userConsent;
    }

    public static class Builder {
        private final String appId;
        private Boolean userConsent;

        public Builder(Activity activity, String appId) {
            this.appId = appId;
        }

        public Builder setUserConsent(boolean consent) {
            userConsent = consent;
            return this;
        }

        public AdMostConfiguration build() {
            return new AdMostConfiguration(this);
        }
    }
}
