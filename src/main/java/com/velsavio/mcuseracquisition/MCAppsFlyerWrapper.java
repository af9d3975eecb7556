/*
 * Connects the game to the AppsFlyer SDK for install attribution, event and ad-revenue logging,
 * and in-app purchase validation. All state is static. init(Activity) must run first, because
 * every SDK call uses the context and Application it stores. initializeAppsFlyerWithDevKey then
 * registers a conversion listener (which only logs) and a purchase validator listener, starts the
 * SDK and sets up ad-revenue logging. Purchases to verify go into a queue on the Main threading
 * context and are validated one at a time on the AndroidUi context. Each result is handed to the
 * native purchaseVerified, which also lets the next queued purchase start.
 */
package com.velsavio.mcuseracquisition;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MCAppsFlyerWrapper {
    private static final String logDomain = "MCUserAcquisition";

    /**
     * Set by init and passed as the context to every SDK call, so it must be set before
     * initialization or any logging.
     */
    private static Context _activityContext;
    private static Application _application;
    /**
     * Becomes true only after the whole setup has run, so repeated initialize calls return early,
     * while a call that throws part way leaves it false.
     */
    private static boolean initialized = false;

    /**
     * Native callback handle and its user data, stored by setAttributionChangedCallback and
     * printed there in hex.
     */
    private static long attributionChangedCallback;
    private static long attributionChangedUserData;

    public static void init(Activity activity) {
        _application = activity.getApplication();
        _activityContext = activity;
    }

    /**
     * Sent with every validateAndLogInAppPurchase call and read when that call runs, so a key set
     * later still applies to validations not yet dispatched.
     */
    private static String publicKey = "";

    @SuppressWarnings("unused")
    public static void initializeAppsFlyerWithDevKey(String devKey, String environment) {
        if (initialized) return;

        // Only the exact string "sandbox" turns on debug logging; any other environment keeps the
        // SDK's default log level.
        if (environment.equals("sandbox")) {
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // Both outcomes report to native code through purchaseVerified and then free the single
        // validation slot.
        AppsFlyerInAppPurchaseValidatorListener validatorListener = new AppsFlyerInAppPurchaseValidatorListener() {
            public void onValidateInApp() {
                Log.d(logDomain, "Purchase validated successfully");
                Log.d(logDomain, String.format("Purchase verified: itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | callback=%x | userData=%x | state=\"%s\" | statusCode=%d | message=\"%s\"",
                        pendingPurchase.itemSku, pendingPurchase.itemToken, pendingPurchase.developerPayload, pendingPurchase.callback, pendingPurchase.userData,
                        "passed", 0, ""));

                // The result is posted to Main because the purchase queue and the in-flight entry
                // are changed only there; clearing pendingPurchase and then calling
                // verifyPurchaseNext(null) starts the next queued purchase without adding one.
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        // A passed validation reports state "passed" with status code 0; the
                        // failure path below reports "failed" with -1, and both send an empty
                        // message.
                        purchaseVerified(pendingPurchase.itemSku, pendingPurchase.itemToken, pendingPurchase.developerPayload, pendingPurchase.callback, pendingPurchase.userData,
                                "passed", 0, "");

                        pendingPurchase = null;
                        verifyPurchaseNext(null);
                    }
                });
            }

            public void onValidateInAppFailure(String error) {

                Log.d(logDomain, "onValidateInAppFailure called: " + error);
                Log.d(logDomain, String.format("Purchase verified: itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | callback=%x | userData=%x | state=\"%s\" | statusCode=%d | message=\"%s\"",
                        pendingPurchase.itemSku, pendingPurchase.itemToken, pendingPurchase.developerPayload, pendingPurchase.callback, pendingPurchase.userData,
                        "failed", -1, ""));

                // The same Main-context hand-off as on success, so a failed purchase also lets the
                // queue move on.
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        purchaseVerified(pendingPurchase.itemSku, pendingPurchase.itemToken, pendingPurchase.developerPayload, pendingPurchase.callback, pendingPurchase.userData,
                                "failed", -1, "");

                        pendingPurchase = null;
                        verifyPurchaseNext(null);
                    }
                });
            }
        };

        // Every callback here only writes to the log; no conversion data is passed on to native
        // code.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d(logDomain, "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));

                // requireNonNull throws a NullPointerException if the conversion data has no
                // "af_status" entry.
                Object status = conversionData.get("af_status");
                Objects.requireNonNull(status);

                // Only the exact value "Non-organic" leads to the first-launch check; any other
                // status is logged as organic.
                if (status.toString().equals("Non-organic")) {
                    Object is_first_launch = conversionData.get("is_first_launch");
                    Objects.requireNonNull(is_first_launch);
                    if (is_first_launch.toString().equals("true")) {
                        Log.d(logDomain, "Conversion: First Launch");
                    } else {
                        Log.d(logDomain, "Conversion: Not First Launch");
                    }
                } else {
                    Log.d(logDomain, "Conversion: This is an organic install.");
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(logDomain, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                Log.d(logDomain, "onAppOpenAttribution: This is fake call.");
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(logDomain, "error onAttributionFailure : " + errorMessage);
            }
        };
        // The SDK is configured with the conversion listener and validator before start() sends
        // the launch event.
        AppsFlyerLib.getInstance().init(devKey, conversionListener, _activityContext);
        AppsFlyerLib.getInstance().registerValidatorListener(_activityContext, validatorListener);

        AppsFlyerLib.getInstance().start(_activityContext, devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(logDomain, "Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int code, String description) {
                Log.d(logDomain, "Launch failed to be sent:\n" +
                        "Error code: " + code + "\n"
                        + "Error description: " + description);

            }
        });

        // Uses the Application captured by init and is needed before trackAdRevenueImpression can
        // log ad revenue.
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(_application).build());

        initialized = true;

        Log.d(logDomain, String.format("AppsFlyer initialized, devKey=\"%s\" | environment=\"%s\"", devKey, environment));
    }

    /**
     * Stores the native attribution callback before delegating, and repeats the guard so a later
     * call cannot replace the callback once initialized.
     */
    public static void initializeAppsFlyerWithDevKey(String devKey, String environment, long callback, long userData) {
        if (initialized) return;
        setAttributionChangedCallback(callback, userData);
        initializeAppsFlyerWithDevKey(devKey, environment);
    }

    public static void setCustomerUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    /**
     * Logs the event by name with no parameters.
     */
    public static void trackSimpleEvent(String name) {
        HashMap<String, Object> eventValues = new HashMap<>();
        AppsFlyerLib.getInstance().logEvent(_activityContext, name, eventValues);
    }

    /**
     * Logs the SDK's standard "af_purchase" event with the currency code and the price string as
     * given, with no number parsing.
     */
    public static void trackRevenueEvent(String name, String price, String currency) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_currency", currency);
        eventValues.put("af_revenue", price);
        AppsFlyerLib.getInstance().logEvent(_activityContext, "af_purchase", eventValues);
    }

    public static void pauseAdjust() {
    }

    public static void resumeAdjust() {
    }

    public static void trackSessionStart() {
    }

    public static void trackSessionEnd() {
    }

    public static void setGooglePlayPublicKey(String key) {
        publicKey = key;
    }

    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    public static void setRegistrationId(String id) {
    }

    @SuppressWarnings("unused")
    public static void trackDeepLink(String url) {
        // Parses the string into a Uri and passes it to the Uri overload.
        trackDeepLink(Uri.parse(url));
    }

    public static void trackDeepLink(Uri uri) {
        // Deep linking not implemented
    }

    public static void trackAdRevenueImpression(String source, String revenue, String currency, String adUnitId, String networkName) {
        // Throws NumberFormatException for text that is not a number; "0.0125", for example,
        // becomes 0.0125.
        double revenueValue = Double.parseDouble(revenue);

        Map<String, String> customParams = new HashMap<>();
        customParams.put("placement", adUnitId);

        // Currency.getInstance needs an ISO 4217 code such as "USD" and throws
        // IllegalArgumentException for unknown codes.
        Currency currencyAlpha3 = Currency.getInstance(currency);
        AppsFlyerAdRevenue.logAdRevenue(networkName, typeFromProvider(source), currencyAlpha3, revenueValue, customParams);
    }

    public static void trackAdRevenueImpressionAsync(String source, String revenue, String currency, String adUnitId, String networkName) {
        // Starts a new thread on each call, so the caller returns at once, and parse errors are
        // thrown on that thread rather than back to the caller.
        new Thread(new Runnable() {
            public void run() {
                trackAdRevenueImpression(source, revenue, currency, adUnitId, networkName);
            }
        }).start();
    }

    /**
     * Maps the source string to the SDK's mediation network. Any value not matched above falls
     * back to appodeal, so "admob", for example, is logged as appodeal.
     */
    private static MediationNetwork typeFromProvider(String provider) {
        if (provider.equals("applovin_max_sdk")) return MediationNetwork.applovinmax;
        if (provider.equals("ironsource")) return MediationNetwork.ironsource;
        if (provider.equals("customMediation")) return MediationNetwork.customMediation;

        return MediationNetwork.appodeal;
    }

    /**
     * Keeps one purchase's details until its validation result comes back; callback and userData
     * are native handles passed unchanged to purchaseVerified.
     */
    static class PurchaseInfo {
        public String itemSku;
        public String itemToken;
        public String developerPayload;
        public String signature;
        public double price;
        public String countryCode;
        public long callback;
        public long userData;

        PurchaseInfo(String sku, String token, String payload, String sig, double p, String country, long cb, long ud) {
            itemSku = sku;
            itemToken = token;
            developerPayload = payload;
            signature = sig;
            price = p;
            countryCode = country;
            callback = cb;
            userData = ud;
        }
    }

    /**
     * pendingPurchase is the single purchase being validated and pendingPurchases holds the rest
     * in arrival order; both are changed only inside Main-context runnables.
     */
    private static PurchaseInfo pendingPurchase = null;
    private static ArrayList<PurchaseInfo> pendingPurchases = new ArrayList<>();

    /**
     * Packs the arguments into a PurchaseInfo and adds it to the validation queue.
     */
    public static void verifyPurchase(String sku, String token, String developerPayload, String signature, double price, String countryCode, long callback, long userData) {
        Log.d(logDomain, String.format("Verifying purchase of itemSku=\"%s\" | itemToken=\"%s\" | developerPayload=\"%s\" | callback=%x | userData=%x", sku, token, developerPayload, callback, userData));

        final PurchaseInfo info = new PurchaseInfo(sku, token, developerPayload, signature, price, countryCode, callback, userData);
        verifyPurchaseNext(info);
    }

    // Queues the purchase and starts validating the next one if none is in progress
    public static void verifyPurchaseNext(final PurchaseInfo info) {
        // A non-null info is appended first; with null, the call only tries to start the next
        // purchase. For example, if A and B arrive together, A starts and B waits, and B moves in
        // when A's result triggers the null call.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                if (info != null) {
                    pendingPurchases.add(info);
                }

                // Starts a validation only when none is in flight, so at most one purchase is sent
                // to the SDK at a time.
                if (pendingPurchase == null && pendingPurchases.size() > 0) {

                    pendingPurchase = pendingPurchases.remove(0);

                    // The price is sent as text via String.valueOf, so 0.99 becomes "0.99" and 1.0
                    // becomes "1.0".
                    final String pricee = String.valueOf(pendingPurchase.price);
                    final Map<String, String> eventValues = new HashMap<>();

                    // The SDK call runs on the AndroidUi context and reads pendingPurchase when it
                    // runs, not when it is queued. The currency is the one of the purchase's
                    // country, so "US" gives "USD".
                    Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                        public void run() {
                            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(_activityContext, publicKey, pendingPurchase.signature, pendingPurchase.developerPayload, pricee, Currency.getInstance(new Locale("", pendingPurchase.countryCode)).getCurrencyCode(), eventValues);
                        }
                    });
                }
            }
        });
    }

    /**
     * Implemented in native code; it receives the purchase fields, the native callback handles,
     * and the state and status code chosen by the validator listener.
     */
    public native static void purchaseVerified(String sku, String token, String developerPayload, long callback, long userData, String state, long statusCode, String message);

    /**
     * Stores the handle and user data as given, with no check, and overwrites any earlier values.
     */
    public static void setAttributionChangedCallback(long callback, long userData) {
        attributionChangedCallback = callback;
        attributionChangedUserData = userData;

        Log.d(logDomain, String.format("Attribution callback set, callback=%x | userData=%x", callback, attributionChangedUserData));
    }
}
