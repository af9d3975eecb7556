/* Stand-in for the Adjust purchase SDK's ADJPConfig (see AdjustPurchase). */
package com.adjust.sdk.purchase;

public class ADJPConfig {
    public final String appToken;
    public final String environment;
    public ADJPLogLevel logLevel = ADJPLogLevel.INFO;

    public ADJPConfig(String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(ADJPLogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
