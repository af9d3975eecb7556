/*
 * Stand-in for the User Messaging Platform's debug settings (part of the consent stand-in): the
 * geography that an update places the device in, and the test devices' hashed ids.
 */
package com.google.android.ump;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    final int geography;
    final List<String> testDeviceHashedIds;

    ConsentDebugSettings(int geography, List<String> testDeviceHashedIds) {
        this.geography = geography;
        this.testDeviceHashedIds = testDeviceHashedIds;
    }

    public static class Builder {
        private int geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private final List<String> ids = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            this.geography = geography;
            return this;
        }

        public Builder addTestDeviceHashedId(String id) {
            ids.add(id);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(geography, ids);
        }
    }
}
