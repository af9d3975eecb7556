/* Stand-in for the Adjust SDK's OnAttributionChangedListener (see Adjust). */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
