/*
 * Checks at run time which ad network SDKs and their adapters for the two mediation layers are
 * linked into the app, and writes each result with any version it can read to the debug log.
 * validateIntegration walks a fixed list of networks and calls validateSDK once per network.
 * validateSDK first probes the base class through checkExistence and, only if it loads, probes the
 * optional adapter classes. Versions are read by reflection from a static field, from a static
 * no-argument method, or from an object returned by a static method that takes the current
 * Activity. Nothing is shared between calls, and the outcome exists only in the log.
 */
package com.velsavio.ads.integrationvalidator;

import android.app.Activity;
import android.util.Log;

import com.velsavio.framework.Velsavio;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IntegrationValidator {

    static final String TAG = "IntegrationValidator";
    /**
     * Fully qualified class names used both as presence probes and as reflection targets; names
     * with no mediation suffix are base SDK classes, the ADMOB_ and IRONSOURCE_ groups are the
     * adapters under each mediation layer.
     */
    static final String UNITYADS_CLASS = "com.unity3d.ads.BuildConfig";
    static final String ADMOB_CLASS = "com.google.android.gms.ads.MobileAds";
    static final String ADCOLONY_CLASS = "com.adcolony.sdk.AdColony";
    static final String FAN_CLASS = "com.facebook.ads.BuildConfig";
    static final String TAPJOY_CLASS = "com.tapjoy.BuildConfig";
    static final String VUNGLE_CLASS = "com.vungle.warren.BuildConfig";
    static final String MOPUB_CLASS = "com.mopub.mobileads.base.BuildConfig";
    static final String IRONSOURCE_CLASS = "com.ironsource.mediationsdk.utils.IronSourceUtils";
    static final String UNITYADS_ADMOB_CLASS = "com.google.ads.mediation.unity.BuildConfig";
    static final String ADCOLONY_ADMOB_CLASS = "com.jirbo.adcolony.BuildConfig";
    static final String FAN_ADMOB_CLASS = "com.google.ads.mediation.facebook.BuildConfig";
    static final String TAPJOY_ADMOB_CLASS = "com.google.ads.mediation.tapjoy.BuildConfig";
    static final String VUNGLE_ADMOB_CLASS = "com.vungle.mediation.BuildConfig";
    static final String MOPUB_ADMOB_CLASS = "com.mopub.mobileads.dfp.adapters.BuildConfig";
    static final String IRONSOURCE_ADMOB_CLASS = "com.google.ads.mediation.ironsource.BuildConfig";
    static final String UNITYADS_IRONSOURCE_CLASS = "com.ironsource.adapters.unityads.UnityAdsAdapter";
    static final String ADCOLONY_IRONSOURCE_CLASS = "com.ironsource.adapters.adcolony.AdColonyAdapter";
    static final String TAPJOY_IRONSOURCE_CLASS = "com.ironsource.adapters.tapjoy.TapjoyAdapter";
    static final String VUNGLE_IRONSROUCE_CLASS = "com.ironsource.adapters.vungle.VungleAdapter";
    static final String FAN_IRONSOURCE_CLASS = "com.ironsource.adapters.facebook.FacebookAdapter";
    static final String ADMOB_IRONSOURCE_CLASS = "com.ironsource.adapters.admob.AdMobAdapter";

    /**
     * Names of static methods looked up by reflection; two of them hold the same text but are kept
     * separate per network.
     */
    static final String INTEGRATION_DATA_METHOD_IRONSOURCE = "getIntegrationData";
    static final String VERSION_NAME_METHOD_ADMOB = "getVersionString";
    static final String VERSION_NAME_METHOD_IRONSROUCE = "getSDKVersion";
    static final String VERSION_NAME_METHOD_ADCOLONY = "getSDKVersion";

    /**
     * VERSION_NAME is read as a static field from base and adapter classes, while the lowercase
     * name is the public field read from the integration-data object.
     */
    static final String VERSION_NAME = "VERSION_NAME";
    static final String VERSION_LOWERCASE = "version";
    /**
     * Prefixes joined to a network label to name an adapter line, so ADMOB_ADAPTER followed by a
     * label reads "AdMob Adapter for " plus that label.
     */
    static final String ADMOB_ADAPTER = "AdMob Adapter for ";
    static final String IRONSOURCE_ADAPTER = "ironSource Adapter for ";

    /**
     * Display labels for the log; validateSDK also picks its version strategy by comparing these
     * exact references.
     */
    static final String ADCOLONY = "AdColony";
    static final String ADMOB = "AdMob";
    static final String FAN = "Facebook Audience Network";
    static final String IRONSOURCE = "ironSource";
    static final String MOPUB = "MoPub";
    static final String TAPJOY = "Tapjoy";
    static final String UNITYADS = "UnityAds";
    static final String VUNGLE = "Vungle";

    /**
     * Class.forName loads and initializes the class, so a class that is present but fails to link
     * or run its static initializer raises a LinkageError and is reported as absent too.
     */
    private static boolean checkExistence(String classString) {
        try {
            Class.forName(classString);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * A null version is printed as the text "null" by string concatenation, which is how a failed
     * lookup shows up in the log.
     */
    private static void foundClass(String classString, String version) {
        Log.d(TAG, "+ Found: [" + classString + "] - " + version);
    }

    /**
     * The parameter holds a class name; the version comes from calling its static
     * getIntegrationData(Activity) with the current activity and reading the public "version"
     * field of the returned object, and any listed reflective failure is swallowed so the method
     * returns null.
     */
    private static String getIronSourceAdapterVersion(String className) {
        String versionNumber = null;
        try {

            Class clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod(INTEGRATION_DATA_METHOD_IRONSOURCE, Activity.class);
            // setAccessible lets a non-public method be invoked; the unknown-version string is
            // returned only if the flag did not take.
            m.setAccessible(true);
            if (m.isAccessible()) {
                // The receiver is null because the method is invoked as static.
                Object integrationDataObject = m.invoke(null, Velsavio.getActivity());
                Field f = integrationDataObject.getClass().getField(VERSION_LOWERCASE);
                versionNumber = (String) f.get(integrationDataObject);
            } else {
                return "UNKOWN VERSION";
            }

        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        } catch (NoSuchMethodException e) {
        } catch (NoSuchFieldException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return versionNumber;
    }

    /**
     * Has three outcomes: the field's text, a fixed failure text when the field is null or empty,
     * or null when the class or field cannot be found or read; getDeclaredField searches only the
     * named class, not its superclasses.
     */
    private static String getVersionNumberFromField(String className, String fieldName) {
        String versionNumber = null;
        try {
            Class clazz = Class.forName(className);
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            if (f.isAccessible()) {
                versionNumber = (String) f.get(null);
                if (versionNumber == null || versionNumber.isEmpty())
                    versionNumber = "Failed to fetch version";
            } else {
                return "UNKOWN VERSION";
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (LinkageError e) {
        } catch (IllegalAccessException e) {
        }
        return versionNumber;
    }

    /**
     * Same three outcomes as the field variant, but the second argument names a static no-argument
     * method declared on the class, whose return value is cast to String.
     */
    private static String getVersionNumberFromMethod(String className, String methodName) {
        String versionNumber = null;
        try {
            Class clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod(methodName);
            m.setAccessible(true);
            if (m.isAccessible()) {
                versionNumber = (String) m.invoke(null);
                if (versionNumber == null || versionNumber.isEmpty())
                    versionNumber = "Failed to fetch version";
            } else {
                return "UNKOWN VERSION";
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (LinkageError e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return versionNumber;
    }

    /**
     * Probes networks in a fixed order, one log block each; a null adapter argument skips that
     * adapter probe for the pairing. Always returns true, so callers learn results only from the
     * log.
     */
    public static boolean validateIntegration() {
        Log.d(TAG, "********************************");
        Log.d(TAG, "* MCAds integration validator");
        validateSDK(ADCOLONY, ADCOLONY_CLASS, ADCOLONY_ADMOB_CLASS, ADCOLONY_IRONSOURCE_CLASS);
        validateSDK(ADMOB, ADMOB_CLASS, null, ADMOB_IRONSOURCE_CLASS);
        validateSDK(FAN, FAN_CLASS, FAN_ADMOB_CLASS, FAN_IRONSOURCE_CLASS);
        validateSDK(IRONSOURCE, IRONSOURCE_CLASS, IRONSOURCE_ADMOB_CLASS, null);
        validateSDK(MOPUB, MOPUB_CLASS, MOPUB_ADMOB_CLASS, null);
        validateSDK(TAPJOY, TAPJOY_CLASS, TAPJOY_ADMOB_CLASS, TAPJOY_IRONSOURCE_CLASS);
        validateSDK(UNITYADS, UNITYADS_CLASS, UNITYADS_ADMOB_CLASS, UNITYADS_IRONSOURCE_CLASS);
        validateSDK(VUNGLE, VUNGLE_CLASS, VUNGLE_ADMOB_CLASS, VUNGLE_IRONSROUCE_CLASS);
        Log.d(TAG, "* Finished integration validation!");
        Log.d(TAG, "********************************");
        return true;
    }

    /**
     * Each flag becomes true only when its class is missing; found lines are logged as they are
     * discovered, missing lines are collected and logged together at the end of the block.
     */
    private static void validateSDK(String networkName, String networkClass, String admobClass, String ironsourceClass) {
        Log.d(TAG, "*** " + networkName + " ***");

        boolean baseMissing = false;
        boolean admobMissing = false;
        boolean ironsourceMissing = false;

        // Adapters are probed only when the base SDK loads, so an absent base produces a single
        // missing line and no adapter lines.
        if (checkExistence(networkClass)) {
            baseMissing = false;
            // This reference comparison matches because validateIntegration passes the label
            // constants themselves; a label with equal text built elsewhere would fall through to
            // the VERSION_NAME field branch.
            if (networkName == ADCOLONY) {
                foundClass(networkName, getVersionNumberFromMethod(networkClass, VERSION_NAME_METHOD_ADCOLONY));
            } else if (networkName == ADMOB) {
                Log.d(TAG, "! Note: [" + ADMOB + "] - AdMob only gives the version after it has been initialized.");
                foundClass(networkName, getVersionNumberFromMethod(networkClass, VERSION_NAME_METHOD_ADMOB));
            } else if (networkName == IRONSOURCE) {
                foundClass(networkName, getVersionNumberFromMethod(networkClass, VERSION_NAME_METHOD_IRONSROUCE));
            } else {
                // The remaining base classes are build-config classes read through their static
                // VERSION_NAME field.
                foundClass(networkName, getVersionNumberFromField(networkClass, VERSION_NAME));
            }
            // A null adapter name leaves the flag false, so no missing line is printed for a
            // pairing that has no adapter class.
            if(admobClass != null) {
                if (!checkExistence(admobClass)) {
                    admobMissing = true;
                } else {
                    admobMissing = false;
                    foundClass(ADMOB_ADAPTER + networkName, getVersionNumberFromField(admobClass, VERSION_NAME));
                }
            }
            if(ironsourceClass != null) {
                if (!checkExistence(ironsourceClass)) {
                    ironsourceMissing = true;
                } else {
                    ironsourceMissing = false;
                    foundClass(IRONSOURCE_ADAPTER + networkName, getIronSourceAdapterVersion(ironsourceClass));
                }
            }

        } else {
            baseMissing = true;
        }

        if (baseMissing == true) {
            Log.d(TAG, "- Missing: [" + networkName + "]");
        }
        if (admobMissing == true) {
            Log.d(TAG, "- Missing: [" + ADMOB_ADAPTER + networkName + "]");
        }
        if (ironsourceMissing == true) {
            Log.d(TAG, "- Missing: [" + IRONSOURCE_ADAPTER + networkName + "]");
        }
        Log.d(TAG, "***********");
    }
}
