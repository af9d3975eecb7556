/*
 * Stand-in for Soomla Traceback (see SoomlaTraceback).
 */
package com.soomla.traceback;

public class SoomlaConfig {
    public final boolean testMode;
    public final String userId;

    private SoomlaConfig(boolean testMode, String userId) {
        this.testMode = testMode;
        this.userId = userId;
    }

    public static class Builder {
        private boolean testMode;
        private String userId;

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public SoomlaConfig build() {
            return new SoomlaConfig(testMode, userId);
        }
    }
}
