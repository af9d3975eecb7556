/*
 * A singleton input handler that forwards key presses and releases to native code. init creates
 * the instance once and registers it with the activity. The handler keeps a pressed flag for each
 * key code and forwards only state changes, queuing each native call on the Main threading
 * context. Events are accepted only from button-class sources, unless the app is debuggable.
 */
package com.velsavio.input;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.velsavio.framework.InputHandler;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.framework.ThreadingContext;

public class BackButtonHandler implements InputHandler {

    // region Attributes

    private static BackButtonHandler instance = null;
    private static final String TAG = BackButtonHandler.class.getSimpleName();
    /**
     * Size of keyStates; getKeyState reports key codes at or above this value as not pressed, and
     * setKeyState does not store them.
     */
    public static final int MAX_KEYCODES = 256;

    private static VelsavioAndroidActivity activity;
    /**
     * One flag per key code, indexed by key code alone.
     */
    boolean[] keyStates = new boolean[MAX_KEYCODES];

    // endregion

    // region Initialization

    private BackButtonHandler() {}

    /**
     * Returns null until init has been called.
     */
    public static BackButtonHandler getInstance() {
        return instance;
    }

    /**
     * Only the first call takes effect; later calls ignore their activity argument.
     */
    public static void init(final VelsavioAndroidActivity activity) {
        if(instance == null) {
            instance = new BackButtonHandler();
            BackButtonHandler.activity = activity;
            activity.addInputHandler(instance, 0);
        }
    }

    // endregion

    // region InputHandler override

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if(!isKeyEventProcessable(event)) {
            return false;
        }

        final int deviceId = event.getDeviceId();

        // Only the change from released to pressed is forwarded; repeated key-downs while the key
        // is held return false.
        if(!getKeyState(deviceId, keyCode)) {
            Log.d(TAG, "onKeyDown: " + deviceId + " " + keyCode + " true");
            setKeyState(deviceId, keyCode, true);
            // The native call is deferred to the Main context rather than run on the calling
            // thread.
            activity.queueEvent(ThreadingContext.Main, new Runnable() {
                @Override
                public void run() {
                    nativeKeyEvent(deviceId, keyCode, true);
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if(!isKeyEventProcessable(event)) {
            return false;
        }
        final int deviceId = event.getDeviceId();
        // A key-up is forwarded only if the matching key-down was recorded as pressed.
        if(getKeyState(deviceId, keyCode)) {
            Log.d(TAG, "onKeyUp: " + deviceId + " " + keyCode + " false");
            setKeyState(deviceId, keyCode, false);
            activity.queueEvent(ThreadingContext.Main, new Runnable() {
                @Override
                public void run() {
                    nativeKeyEvent(deviceId, keyCode, false);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(final MotionEvent event) {
        return false;
    }

    // endregion

    // region Private

    private native void nativeKeyEvent(final int deviceId, final int keyCode, final boolean pressed);

    private boolean isKeyEventProcessable(final KeyEvent event) {
        // Requires all the SOURCE_CLASS_BUTTON bits to be present in the event's source.
        boolean isButtonSource          =   (event.getSource() & InputDevice.SOURCE_CLASS_BUTTON) == InputDevice.SOURCE_CLASS_BUTTON;
        // In debuggable builds, events from any source are accepted.
        final boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return isButtonSource || debuggable;
    }

    boolean getKeyState(final int deviceId, final int keyCode) {
        if (keyCode < MAX_KEYCODES) {
            return keyStates[keyCode];
        }
        return false;
    }

    void setKeyState(final int deviceId, final int keyCode, final boolean state) {
        if (keyCode < MAX_KEYCODES) {
            keyStates[keyCode] = state;
        }
    }

    // endregion

}
