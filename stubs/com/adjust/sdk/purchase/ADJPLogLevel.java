/* Stand-in for the Adjust purchase SDK's ADJPLogLevel (see AdjustPurchase). */
package com.adjust.sdk.purchase;

public enum ADJPLogLevel {
    VERBOSE,
    INFO
}
