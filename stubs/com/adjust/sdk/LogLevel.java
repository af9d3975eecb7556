/* Stand-in for the Adjust SDK's LogLevel (see Adjust). */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    INFO
}
