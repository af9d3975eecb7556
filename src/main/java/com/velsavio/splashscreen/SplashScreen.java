/*
 * Keeps the current splash screen status in a static field and reports each accepted change to
 * native code as an integer code. A change goes first to an optional SplashScreenControl, which
 * can veto it; only when that returns true, or no control is set, is the status stored and pushed
 * through updateStatus.
 */
package com.velsavio.splashscreen;

public class SplashScreen {

    public enum Status {
        Auto     ,
        Visible  ,
        Hidden   ,
    }

    public interface SplashScreenControl
    {
        public boolean setStatus(Status status);
    }

    /**
     * Visible maps to 1, Hidden to 2, and Auto or null to 0; intToStatus maps any other number,
     * say 7, back to Auto.
     */
    private static int statusToInt(Status status) {
        if (status == Status.Visible) {
            return 1;
        }

        if (status == Status.Hidden) {
            return 2;
        }

        return 0;
    }

    private static Status intToStatus(int status) {
        if (status == 1) {
            return Status.Visible;
        }

        if (status == 2) {
            return Status.Hidden;
        }

        return Status.Auto;
    }

    private static native void updateStatus(int status);

    @SuppressWarnings("unused")
    private static int getStatusInt() {
        return statusToInt(getStatus());
    }

    public static boolean setStatusInt(int status) {
        return setStatus(intToStatus(status));
    }

    public static Status getStatus() {
        return current;
    }

    public static boolean setStatus(Status status) {
        boolean result = true;

        if (splashScreenControl != null) {
            result = splashScreenControl.setStatus(status);
        }

        if (result) {
            current = status;
            updateStatus(statusToInt(status));
        }

        return result;
    }

    public static void setSplashScreenControl(SplashScreenControl control)
    {
        splashScreenControl = control;
    }

    private static Status current = Status.Auto;
    private static SplashScreenControl splashScreenControl;
}
