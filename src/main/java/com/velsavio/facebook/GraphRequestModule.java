/*
 * Runs Facebook Graph API requests, singly or in a batch, and reports each response to native code
 * under an integer callback id. Each request gets its own callback object, and _callbackIds
 * maps that object to the caller's id. When a response arrives, the callback queues work onto the
 * Main context, removes its own map entry and calls the native success or failure method with the
 * response JSON. One lazily created instance holds the map, and every static entry point reaches
 * it through getInstance.
 */
package com.velsavio.facebook;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.HashMap;
import java.util.Map;

public class GraphRequestModule {
    private static volatile GraphRequestModule _instance = null;
    /**
     * Maps each pending callback to its caller id. An entry is added when a request is built and
     * removed when its response is handled, so each id is reported at most once.
     */
    private HashMap<GraphRequest.Callback, Integer> _callbackIds;

    public GraphRequestModule() {
        this._callbackIds = new HashMap<GraphRequest.Callback, Integer>();
    }

    private GraphRequest buildFacebookGraphRequest(final String graphPath, final HashMap<String, String> params, final String httpMethod, final int callbackId) {
        final GraphRequest.Callback callback = new GraphRequest.Callback() {
            public void onCompleted(final GraphResponse graphResponse) {

                // The body is turned into a string before queueing. The runnable still keeps
                // graphResponse so it can read the error.
                final String jsonResponseString = GraphRequestModule.this.getValidJSONResponse(graphResponse);
                // Inside the Runnable, this refers to the Runnable, so the callback is captured
                // here for use as the map key.
                final GraphRequest.Callback thisCallback = this;

                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    public void run() {
                        final Integer callbackId = GraphRequestModule.this._callbackIds.remove(thisCallback);
                        // A null id means the map held no entry for this callback, and nothing is
                        // reported.
                        if (callbackId != null) {
                            if (graphResponse.getError() == null) {
                                GraphRequestModule.nativeOnGraphRequestResponseSuccess(jsonResponseString, callbackId.intValue());
                            } else {
                                FacebookRequestError error = graphResponse.getError();
                                GraphRequestModule.nativeOnGraphRequestResponseFailure(jsonResponseString, error.getCategory().toString(), error.getErrorCode(), error.getSubErrorCode(), error.getErrorMessage(), callbackId.intValue());
                            }
                        }
                    }
                });
            }
        };
        // The callback is stored before the request is created, so the map already holds it before
        // executeAsync can complete.
        this._callbackIds.put(callback, callbackId);

        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(LoginModule.currentAccessToken(), graphPath, callback);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        graphRequest.setParameters(bundle);
        // HttpMethod.valueOf needs an exact constant name such as GET, POST or DELETE. Any other
        // string, including lowercase get, throws IllegalArgumentException.
        graphRequest.setHttpMethod(HttpMethod.valueOf(httpMethod));
        return graphRequest;
    }

    public static GraphRequestModule getInstance() {
        // Double-checked locking on the volatile field creates a single instance even when several
        // threads make the first call at the same time.
        if (_instance == null) {
            synchronized (GraphRequestModule.class) {
                if (_instance == null) {
                    _instance = new GraphRequestModule();
                }
            }
        }
        return _instance;
    }

    /**
     * Uses the JSON object if there is one, then the JSON array, and falls back to the literal {}
     * when the response has neither.
     */
    private String getValidJSONResponse(GraphResponse graphResponse) {
        if (graphResponse.getJSONObject() != null) {
            return graphResponse.getJSONObject().toString();
        }
        if (graphResponse.getJSONArray() != null) {
            return graphResponse.getJSONArray().toString();
        }
        return "{}";
    }

    public static void graphRequest(final String graphPath, final HashMap<String, String> params, final String httpMethod, final int callbackId) {
        getInstance().buildFacebookGraphRequest(graphPath, params, httpMethod, callbackId).executeAsync();
    }

    /**
     * Every request in the batch is built first, each registering its own callback id, and then
     * all are sent with one executeAsync.
     */
    public static void graphRequestBatch(final GraphRequestBatchConfig graphRequestBatchConfig) {
        GraphRequestBatch graphRequestBatch = new GraphRequestBatch();
        for (GraphRequestConfig graphRequestConfig : graphRequestBatchConfig.getGraphRequests()) {
            graphRequestBatch.add(getInstance().buildFacebookGraphRequest(graphRequestConfig));
        }
        graphRequestBatch.executeAsync();
    }

    public static void graphRequest(final GraphRequestConfig graphRequestConfig) {
        graphRequest(graphRequestConfig.getGraphPath(), graphRequestConfig.getParams(), graphRequestConfig.getHttpMethod(), graphRequestConfig.getCallbackId());
    }

    private GraphRequest buildFacebookGraphRequest(GraphRequestConfig graphRequestConfig) {
        return GraphRequestModule.this.buildFacebookGraphRequest(graphRequestConfig.getGraphPath(), graphRequestConfig.getParams(), graphRequestConfig.getHttpMethod(), graphRequestConfig.getCallbackId());
    }

    public static native void nativeOnGraphRequestResponseSuccess(String jsonResponse, int callbackId);

    public static native void nativeOnGraphRequestResponseFailure(String jsonResponse, String errorCategory, int requestErrorId, int subErrorId, String requestErrorMessage, int callbackId);
}
