/*
 * Stand-in for ironSource (see IronSource): the player's segment.
 */
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment {
    public String segmentName;
    public final Map<String, String> custom = new HashMap<>();

    public void setSegmentName(String name) {
        segmentName = name;
    }

    public void setCustom(String key, String value) {
        custom.put(key, value);
    }
}
