/*
 * Stand-in for the Facebook SDK's GraphRequest (see FacebookSdk). No network is reached: each
 * request answers on the main thread with a transient error that names what was not sent.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;

    private GraphRequest(String graphPath, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String message = "No network: " + httpMethod + " " + FacebookSdk.graphApiVersion + "/" + graphPath
                    + " with " + parameters.size() + " parameters was not sent";
            callback.onCompleted(new GraphResponse(new FacebookRequestError(FacebookRequestError.Category.TRANSIENT, -1, -1, message)));
        });
    }
}
