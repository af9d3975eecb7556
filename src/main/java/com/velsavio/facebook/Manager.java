/*
 * Owns the Facebook SDK setup and the single CallbackManager that the login, share and game
 * request code register with. The first call to any entry point creates the instance. The instance
 * registers itself as an activity listener and queues SDK initialization on the AndroidUi context.
 * Each setter calls initFacebookSDK first and then queues its own SDK call on that same context.
 * onActivityResult forwards activity results to the callback manager, which passes them to the
 * registered Facebook callbacks.
 */
package com.velsavio.facebook;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class Manager extends AbstractActivityListener {
    private static volatile Manager _instance = null;
    private CallbackManager _callbackManager;

    Manager() {
        // Registering as a listener is what routes activity results to onActivityResult below.
        Velsavio.addListener(this);
        _callbackManager = CallbackManager.Factory.create();
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                FacebookSdk.sdkInitialize(Velsavio.getActivity().getApplicationContext());
                FacebookSdk.setLegacyTokenUpgradeSupported(true);
                // Sets the Graph API version used for requests, including those built by
                // GraphRequestModule.
                FacebookSdk.setGraphApiVersion("v3.2");
            }
        });
    }

    public static CallbackManager getCallbackManager() {
        return Manager.getInstance()._callbackManager;
    }

    private static Manager getInstance() {
        // Double-checked locking on the volatile field means the constructor, and so SDK
        // initialization, runs for a single instance.
        if (_instance == null) {
            synchronized (Manager.class) {
                if (_instance == null) {
                    _instance = new Manager();
                }
            }
        }
        return _instance;
    }

    public static void initFacebookSDK() {
        getInstance();
    }

    public static void setAppId(final String appId) {
        initFacebookSDK();
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                FacebookSdk.setApplicationId(appId);
            }
        });
    }

    public static void setAutoLogAppEventsEnabled(final boolean logEventsEnabled) {
        initFacebookSDK();
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                FacebookSdk.setAutoLogAppEventsEnabled(logEventsEnabled);
            }
        });
    }

    public static void setClientToken(final String clientToken) {
        initFacebookSDK();
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                FacebookSdk.setClientToken(clientToken);
            }
        });
    }

    public static void setDataProcessingOptions(final boolean shouldOptInToCCPA, final int country, final int state) {
        initFacebookSDK();
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            public void run() {
                // Opting in sends an empty options array. Otherwise the LDU option is set, with
                // country and state passed through unchanged.
                if (shouldOptInToCCPA) {
                    FacebookSdk.setDataProcessingOptions(new String[0]);
                } else {
                    FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, country, state);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this._callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
