/*
 * Stand-in for MoPub (see com.mopub.common.MoPub): it keeps the log level it is given.
 */
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel { DEBUG, INFO }

    public static LogLevel level = LogLevel.INFO;

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }
}
