/*
 * The Graph API requests that native code sends together; GraphRequestModule reports each one's
 * response under its own callback id.
 */
package com.velsavio.facebook;

import java.util.ArrayList;

public class GraphRequestBatchConfig {
    private final ArrayList<GraphRequestConfig> _graphRequests;

    public GraphRequestBatchConfig(ArrayList<GraphRequestConfig> graphRequests) {
        this._graphRequests = graphRequests;
    }

    public ArrayList<GraphRequestConfig> getGraphRequests() {
        return _graphRequests;
    }
}
