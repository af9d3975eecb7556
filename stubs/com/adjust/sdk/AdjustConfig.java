/* Stand-in for the Adjust SDK's AdjustConfig (see Adjust). */
package com.adjust.sdk;

import android.content.Context;

/**
 * Holds the settings it is given; the context argument is ignored in this stub, unlike Adjust's
 * AdjustConfig, which keeps it.
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String URL_STRATEGY_INDIA = "url_strategy_india";

    public final String appToken;
    public final String environment;
    public LogLevel logLevel = LogLevel.INFO;
    public String urlStrategy;
    public long[] appSecret;
    OnAttributionChangedListener attributionListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setUrlStrategy(String urlStrategy) {
        this.urlStrategy = urlStrategy;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.attributionListener = listener;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[] {secretId, info1, info2, info3, info4};
    }
}
