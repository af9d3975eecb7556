/*
 * Builds a plain-text report of an Activity's display and the device: resolution, density, screen
 * size class, Android release and SDK level, then build fields. createFullReport calls the private
 * print helpers in a fixed order, each appending to one shared StringBuilder, and puts blank lines
 * between the display, system and device sections. Every helper ends its lines with a newline, so
 * sections can be added or reordered without fixing separators.
 */
package com.selvilia.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Build.VERSION;
import android.util.DisplayMetrics;

public class InfoHarvester {

    /**
     * Appends to the given builder, or to a new one when null, and returns it so callers can keep
     * appending; the display metrics are read once and shared by the resolution and density
     * helpers.
     */
    public static StringBuilder createFullReport(Activity activity, StringBuilder info) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        if (info == null) info = new StringBuilder();
        printResolution(info, metrics);
        printScreenDensity(info, metrics);
        printScreenSize(activity, info);
        info.append("\n");
        printSystemInfo(info);
        info.append("\n");
        printDeviceInfo(info);
        return info;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display of the activity's window manager, as it is at
        // call time.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private static void printResolution(StringBuilder info, DisplayMetrics metrics) {
        info.append("Resolution: ");
        info.append(metrics.widthPixels);
        info.append(" x ");
        info.append(metrics.heightPixels);
        // Example: a 1080 by 1920 display gives "Resolution: 1080 x 1920 px".
        info.append(" px\n");
    }

    private static void printScreenDensity(StringBuilder info, DisplayMetrics metrics) {
        info.append("Density: ");
        info.append(metrics.densityDpi);
        info.append(" dpi");
        info.append(" (");
        // Only six density constants get a name; any other value, e.g. 420, leaves the parentheses
        // empty, as "Density: 420 dpi ()".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                info.append("ldpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                info.append("mdpi");
                break;
            case DisplayMetrics.DENSITY_TV:
                info.append("tvdpi"); //TV
                break;
            case DisplayMetrics.DENSITY_HIGH:
                info.append("hdpi");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                info.append("xhdpi");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                info.append("xxhdpi");
                break;
        }
        info.append(")\n");
    }

    private static void printScreenSize(Activity activity, StringBuilder info) {
        info.append("Screen size: ");
        // The mask keeps only the size bits of screenLayout, and each branch compares them with
        // one size constant; a value matching none of the five prints "?".
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            info.append("large");
        } else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            info.append("normal");
        } else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            info.append("small");
        } else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            info.append("xlarge");
        } else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
            info.append("undefined");
        } else {
            info.append("?");
        }
        info.append("\n");
    }

    private static void printSystemInfo(StringBuilder info) {
        // Release is the user-visible version string, SDK_INT the numeric API level.
        info.append("Android version: " + VERSION.RELEASE + "\n");
        info.append("SDK: " + VERSION.SDK_INT);
        info.append("\n");
    }

    private static void printDeviceInfo(StringBuilder info) {
        // These fields are static build constants, so this section does not depend on the
        // activity.
        info.append("Board: " + Build.BOARD + "\n");
        info.append("Brand: " + Build.BRAND + "\n");
        info.append("Device: " + Build.DEVICE + "\n");
        info.append("Bootloader: " + Build.BOOTLOADER + "\n");
        info.append("BuildId: " + Build.DISPLAY + "\n");
        info.append("BuildType: " + Build.TYPE + "\n");
        info.append("Serial: " + Build.SERIAL);
        info.append("\n");
    }
}
