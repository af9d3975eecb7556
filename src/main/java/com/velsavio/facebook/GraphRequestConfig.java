/*
 * One Graph API request as native code describes it: the path, its string parameters, the name of
 * the HTTP method (GET, POST or DELETE) and the id under which GraphRequestModule reports the
 * response.
 */
package com.velsavio.facebook;

import java.util.HashMap;

public class GraphRequestConfig {
    private final String _graphPath;
    private final HashMap<String, String> _params;
    private final String _httpMethod;
    private final int _callbackId;

    public GraphRequestConfig(String graphPath, HashMap<String, String> params, String httpMethod, int callbackId) {
        this._graphPath = graphPath;
        this._params = params;
        this._httpMethod = httpMethod;
        this._callbackId = callbackId;
    }

    public String getGraphPath() {
        return _graphPath;
    }

    public HashMap<String, String> getParams() {
        return _params;
    }

    public String getHttpMethod() {
        return _httpMethod;
    }

    public int getCallbackId() {
        return _callbackId;
    }
}
