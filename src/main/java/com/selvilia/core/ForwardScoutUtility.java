/*
 * Static helpers answer questions about the device and this app by querying the package manager
 * and file system: whether another package is installed, whether an su binary sits in common
 * directories, and this app's signature, label and package name. Methods share only the log tag;
 * hasApp falls back on isPackageInstalled, and isRooted delegates to findBinary.
 */
package com.selvilia.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.util.Log;

import java.io.File;
import java.util.List;

public class ForwardScoutUtility {
    private static String TAG = "FSU";


    /**
     * A package-info lookup decides the answer, and NameNotFoundException means not installed. Any
     * other failure tries the launch-intent check instead, and if that also throws, the first
     * exception is rethrown.
     */
    public static boolean hasApp(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return (info != null);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } catch (Exception e) {
            try {
                return isPackageInstalled(context, packageName);
            } catch (Exception fallbackError) {
                // Report the original failure rather than the fallback's
                throw e;
            }
        }
    }


    /**
     * Counts a package as installed only if it has a launch intent that resolves to at least one
     * activity, so an installed package with no launchable activity gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return false;
        }
        List<ResolveInfo> list = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    public static boolean isRooted() {
        try {
            return findBinary("su");
        } catch (Exception e) {
            Log.e(TAG, "Root Operation Not Allowed", e);
            throw e;
        }
    }

    public static boolean findBinary(String binaryName) {
        boolean found = false;
        try {
            // Each prefix ends in a slash so concatenation forms a full path, e.g. "/system/xbin/"
            // plus "su" gives "/system/xbin/su".
            String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};

            // Stops at the first existing path; an exception during the scan is logged and the
            // result found so far is returned.
            for (String where : places) {
                if (new File(where + binaryName).exists()) {
                    found = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return found;
    }

    public static String getScoutPayload() {
        return "";
    }

    /**
     * Returns the first signing signature of the running app in char-string form; if the lookup
     * fails, the exception message is returned in its place.
     */
    public static String getSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signature = packageInfo.signatures;
            return signature[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package signature not found!", e);
            return e.getMessage();
        }
    }

    /**
     * Exact string comparison against the first signature; a null argument gives false, as does a
     * failed package lookup.
     */
    public static boolean checkSignature(Context context, String signatureString) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signature = packageInfo.signatures;
            String myActualString = signature[0].toCharsString();
            boolean isSig = myActualString.equals(signatureString);
            return isSig;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found!", e);
            return false;
        }
    }

    /**
     * Copies the label CharSequence into a String; any failure is logged at debug level and
     * rethrown.
     */
    public static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return new StringBuilder(pm.getApplicationLabel(context.getApplicationInfo())).toString();
        } catch (Exception e) {
            Log.d(TAG, "Unable to read Application Label", e);
            throw e;
        }
    }

    public static String getPackageName(Context context) {
        return context.getApplicationInfo().packageName;
    }
}
