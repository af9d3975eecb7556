/* Stand-in for the Amazon In-App Purchasing API's UserDataResponse (the Amazon Appstore is not rebuilt here; see PurchasingService). */
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
