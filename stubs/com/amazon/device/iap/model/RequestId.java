/* Stand-in for the Amazon In-App Purchasing API's RequestId (the Amazon Appstore is not rebuilt here; see PurchasingService). */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
