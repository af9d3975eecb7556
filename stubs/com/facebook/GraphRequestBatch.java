/* Stand-in for the Facebook SDK's GraphRequestBatch (see FacebookSdk): each request answers on its own. */
package com.facebook;

import java.util.ArrayList;

public class GraphRequestBatch extends ArrayList<GraphRequest> {
    public void executeAsync() {
        for (GraphRequest request : this)
            request.executeAsync();
    }
}
