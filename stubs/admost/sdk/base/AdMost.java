/*
 * Stand-in for AdMost, an ad mediation service that is not rebuilt here. Starting it answers on
 * the main thread, and an empty app id fails; its interstitials load once it has started; nothing
 * reaches the network.
 */
package admost.sdk.base;

import android.os.Handler;
import android.os.Looper;

import admost.sdk.listener.AdMostInitListener;

public class AdMost {
    /** What onInitFailed carries when the configuration has no app id. */
    public static final int INIT_FAILED_NO_APP_ID = 1;
    private static final AdMost instance = new AdMost();
    public AdMostConfiguration configuration;
    public String userId;
    private boolean initCompleted;

    public static AdMost getInstance() {
        return instance;
    }

    /** The answers come on the main thread, after the call that asked. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void init(final AdMostConfiguration configuration, final AdMostInitListener listener) {
        this.configuration = configuration;
        answer(() -> {
            if (configuration.appId == null || configuration.appId.isEmpty()) {
                listener.onInitFailed(INIT_FAILED_NO_APP_ID);
                return;
            }
            initCompleted = true;
            listener.onInitCompleted();
        });
    }

    public boolean isInitCompleted() {
        return initCompleted;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
