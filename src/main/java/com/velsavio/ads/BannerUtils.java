/*
 * Static helpers for banner placement. One reads the display density from the current activity and
 * falls back to a fixed value when there is none. The other turns a numeric alignment code into
 * gravity on a RelativeLayout, creating the layout if it is absent.
 */
package com.velsavio.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.velsavio.framework.Velsavio;

public class BannerUtils {
    private static final String TAG = "BannerUtils";
    private static final String ERROR_FETCHING_SCREEN_DENSITY = "getScreenDensity: Activity was null, so using default screen density.";
    /**
     * Value returned by getScreenDensity when no activity is available: the scale factor of a
     * baseline (160 dpi) screen.
     */
    private static final float DEFAULT_DENSITY_VALUE = 1f;

    /* Tries to return the actual applicable screen density. If the Activity is null for some reason,
     * a default density value is used instead.
     */
    public static float getScreenDensity() {
        float result = -1;

        DisplayMetrics metrics = new DisplayMetrics();
        Activity displayActivity = Velsavio.getActivity();

        if (displayActivity != null) {
            // Fills metrics from the default display of the current activity before density is
            // read from it.
            displayActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            result = metrics.density;
        } else {
            Log.w(TAG, ERROR_FETCHING_SCREEN_DENSITY);

            result = DEFAULT_DENSITY_VALUE;
        }

        return result;
    }

    /* Takes an existing relative layout (or creates one) and aligns it according to the specified align type.
     * Unknown align types leave the layout without gravity.
     */
    public static RelativeLayout prepLayout(int adAlign, RelativeLayout adLayout) {
        if (adLayout == null) {
            // A null layout is replaced by a new one created on the current activity, and that new
            // layout is what gets returned.
            adLayout = new RelativeLayout(Velsavio.getActivity());
        }

        int alignment = Gravity.NO_GRAVITY;

        // Codes run row by row: 0 to 2 are top left, center and right, 3 is centered, and 4 to 6
        // are bottom left, center and right. For example, 5 gives BOTTOM | CENTER_HORIZONTAL.
        switch (adAlign) {
            case 0:
                alignment = Gravity.TOP | Gravity.LEFT;
                break;
            case 1:
                alignment = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                alignment = Gravity.TOP | Gravity.RIGHT;
                break;
            case 3:
                alignment = Gravity.CENTER;
                break;
            case 4:
                alignment = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 5:
                alignment = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 6:
                alignment = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                break;
        }

        // Gravity is set on every call, so passing an existing layout with an unrecognised code
        // replaces its earlier alignment with NO_GRAVITY.
        adLayout.setGravity(alignment);

        return adLayout;
    }
}
