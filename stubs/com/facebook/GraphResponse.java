/* Stand-in for the Facebook SDK's GraphResponse (see FacebookSdk): with no network, only an error and no body. */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return null;
    }

    public JSONArray getJSONArray() {
        return null;
    }
}
