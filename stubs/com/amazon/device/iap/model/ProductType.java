/* Stand-in for the Amazon In-App Purchasing API's ProductType (the Amazon Appstore is not rebuilt here; see PurchasingService). */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
