/*
 * Stores per-provider item data (price text, price in micros, currency code, ownership and
 * purchase history) in SharedPreferences and forwards purchase requests to whichever store wrapper
 * has been registered. registerProvider creates the Google or Amazon wrapper when first needed.
 * After that, every single-argument lookup or request prefers Google, falls back to Amazon, and
 * returns an empty or false default when neither exists. Wrappers report back through the signal
 * methods, which queue each result for the Main threading context before calling the matching
 * native callback.
 */
package com.velsavio.inapppurchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.inapppurchases.providers.AmazonWrapper;
import com.velsavio.inapppurchases.providers.GoogleWrapper;

import java.util.Arrays;
import java.util.List;

public class MCInAppPurchases {

    /**
     * Each format gets the provider name, so every provider keeps a separate preferences file for
     * each kind of data, for example ITEM_PRICES_Google and ITEM_PRICES_Amazon.
     */
    private static final String IN_HISTORY_ITEMS_FORMAT = "IN_HISTORY_ITEMS_%s";
    private static final String ITEM_CURRENCYCODE_FORMAT = "ITEM_CURRENCYCODES_%s";
    private static final String ITEM_PRICES_FORMAT = "ITEM_PRICES_%s";
    private static final String ITEM_PRICEAMOUNTMICROS_FORMAT = "ITEM_PRICEAMOUNTMICROS_%s";
    private static final String OWNED_ITEMS_FORMAT = "OWNED_ITEMS_%s";

    /**
     * Created by registerProvider and never reset here; while _google is set, it wins over _amazon
     * in every dispatching method.
     */
    private static GoogleWrapper _google = null;
    private static AmazonWrapper _amazon = null;

    public static native String[] getConsumableSkus(String[] skus);

    public static final String GOOGLE_NAME = "Google";
    public static final String AMAZON_NAME = "Amazon";

    /**
     * Result codes passed as the first argument of signalPurchaseResponse and from there to
     * onPurchaseResponse.
     */
    public static int PURCHASE_SUCCESS = 0;
    public static int PURCHASE_CANCELED = 1;
    public static int PURCHASE_SERVER_FAILURE = 2;
    public static int PURCHASE_INVALID_SKU = 3;
    public static int PURCHASE_UNKNOWN_ERROR = -1;

    /**
     * Implemented in native code and called only from the Runnables queued by the signal methods
     * below.
     */
    private static native void onPurchaseResponse(int response, String product, String orderID, String userID, String receipt, String payload, String signature);
    private static native void onPurchasesRestoredResult(boolean success, String[] products, String[] orderIDs, String[] userIDs, String[] receipt, String[] payload, String[] signature);
    private static native void onRegisterProviderResult(boolean success, String[] failed);

    private static native void onConsumeStart();
    private static native void onConsumeFinish();

    /**
     * Returns an empty string when this SKU was never priced for the given provider.
     */
    public static String getItemPrice(String provider, String itemSku)
    {
        return getActivity().getSharedPreferences(String.format(ITEM_PRICES_FORMAT, provider), Context.MODE_PRIVATE).getString(itemSku, "");
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences already hold the new
     * value, so a following getItemPrice sees it.
     */
    public static void setItemPrice(String provider, String itemSku, String priceText)
    {
        SharedPreferences.Editor s = getActivity().getSharedPreferences(String.format(ITEM_PRICES_FORMAT, provider), Context.MODE_PRIVATE).edit();
        s.putString(itemSku, priceText);
        s.apply();
    }

    /**
     * Returns 0 when nothing was stored, the same value the single-argument overload returns when
     * no provider is registered.
     */
    public static long getItemPriceAmountMicros(String provider, String itemSku)
    {
        return getActivity().getSharedPreferences(String.format(ITEM_PRICEAMOUNTMICROS_FORMAT, provider), Context.MODE_PRIVATE).getLong(itemSku, 0);
    }

    public static void setItemPriceAmountMicros(String provider, String itemSku, long micros)
    {
        SharedPreferences.Editor s = getActivity().getSharedPreferences(String.format(ITEM_PRICEAMOUNTMICROS_FORMAT, provider), Context.MODE_PRIVATE).edit();
        s.putLong(itemSku, micros);
        s.apply();
    }

    public static String getItemCurrencyCode(String provider, String itemSku)
    {
        return getActivity().getSharedPreferences(String.format(ITEM_CURRENCYCODE_FORMAT, provider), Context.MODE_PRIVATE).getString(itemSku, "");
    }

    public static void setItemCurrencyCode(String provider, String itemSku, String code)
    {
        SharedPreferences.Editor s = getActivity().getSharedPreferences(String.format(ITEM_CURRENCYCODE_FORMAT, provider), Context.MODE_PRIVATE).edit();
        s.putString(itemSku, code);
        s.apply();
    }

    public static boolean isItemOwned(String provider, String itemSku)
    {
        return getActivity().getSharedPreferences(String.format(OWNED_ITEMS_FORMAT, provider), Context.MODE_PRIVATE).getBoolean(itemSku, false);
    }

    /**
     * Clearing ownership with false leaves the history flag as it was, so an item that was once
     * owned stays in history.
     */
    public static void setItemOwned(String provider, String itemSku, boolean owned)
    {
        SharedPreferences.Editor s = getActivity().getSharedPreferences(String.format(OWNED_ITEMS_FORMAT, provider), Context.MODE_PRIVATE).edit();
        s.putBoolean(itemSku, owned);
        s.apply();

        // owning an item is also like saying that it's in history. So add it!
        if (owned)
            setItemInHistory(provider, itemSku, true);
    }

    /**
     * Reads only the history file; the single-argument overload below also counts owned items.
     */
    public static boolean isItemInHistory(String provider, String itemSku)
    {
        return getActivity().getSharedPreferences(String.format(IN_HISTORY_ITEMS_FORMAT, provider), Context.MODE_PRIVATE).getBoolean(itemSku, false);
    }

    public static void setItemInHistory(String provider, String itemSku, boolean inHistory)
    {
        SharedPreferences.Editor s = getActivity().getSharedPreferences(String.format(IN_HISTORY_ITEMS_FORMAT, provider), Context.MODE_PRIVATE).edit();
        s.putBoolean(itemSku, inHistory);
        s.apply();
    }

    /**
     * Does nothing; the Activity comes from Velsavio.getActivity on each preferences access
     * instead.
     */
    @Deprecated
    public static void init(Activity activity) {

    }

    /**
     * Chooses the provider by which wrapper exists, Google first; when both are registered, Amazon
     * values are never read through these overloads.
     */
    public static String getItemPrice(String itemSku)
    {
        if (_google != null)
        {
            return getItemPrice(GOOGLE_NAME, itemSku);
        }
        else if (_amazon != null)
        {
            return getItemPrice(AMAZON_NAME, itemSku);
        }
        else return "";
    }

    public static long getItemPriceAmountMicros(String itemSku) {
        if (_google != null)
        {
            return getItemPriceAmountMicros(GOOGLE_NAME, itemSku);
        }
        else if (_amazon != null)
        {
            return getItemPriceAmountMicros(AMAZON_NAME, itemSku);
        }
        else return 0;
    }

    public static String getItemCurrencyCode(String itemSku)
    {
        if (_google != null)
        {
            return getItemCurrencyCode(GOOGLE_NAME, itemSku);
        }
        else if (_amazon != null)
        {
            return getItemCurrencyCode(AMAZON_NAME, itemSku);
        }
        else return "";
    }

    public static boolean isItemOwned(String itemSku)
    {
        if (_google != null)
        {
            return isItemOwned(GOOGLE_NAME, itemSku);
        }
        else if (_amazon != null)
        {
            return isItemOwned(AMAZON_NAME, itemSku);
        }
        else return false;
    }

    /**
     * Ownership is checked first, so an owned item reports true whatever its own history flag
     * holds.
     */
    public static boolean isItemInHistory(String itemSku)
    {
        if (isItemOwned(itemSku))
        {
            return true;
        }

        if (_google != null)
        {
            return isItemInHistory(GOOGLE_NAME, itemSku);
        }
        else if (_amazon != null)
        {
            return isItemInHistory(AMAZON_NAME, itemSku);
        }
        else return false;
    }

    /**
     * Does nothing when no provider is registered; the outcome arrives later through
     * signalPurchaseResponse.
     */
    public static void requestPurchase(String itemSku, boolean variablePrice, boolean consumable)
    {
        if (_google != null)
        {
            _google.requestPurchase(itemSku, variablePrice, consumable);
        }
        else if (_amazon != null)
        {
            _amazon.requestPurchase(itemSku, variablePrice, consumable);
        }
    }

    /**
     * With Amazon this reports fulfillment for the receipt id stored under the SKU and clears the
     * SKU's pending flag.
     */
    public static void finishPurchase(String itemSku)
    {
        if (_google != null)
        {
            _google.finishPurchase(itemSku);
        }
        else if (_amazon != null)
        {
            _amazon.finishPurchase(itemSku);
        }
    }

    public static void requestPendingPurchases()
    {
        if (_google != null)
        {
            _google.requestPendingPurchases();
        }
        else if (_amazon != null)
        {
            _amazon.requestPendingPurchases();
        }
    }

    /**
     * With Amazon this asks for the full purchase history, while requestPendingPurchases asks only
     * for updates since the last call.
     */
    public static void restorePurchases()
    {
        if (_google != null)
        {
            _google.restorePurchases();
        }
        else if (_amazon != null)
        {
            _amazon.restorePurchases();
        }
    }

    /**
     * The arguments are captured as finals and handed to Velsavio.queueEvent for the Main
     * threading context rather than passed to the native method directly.
     */
    public static void signalPurchaseResponse(
            final int response,
            final String product,
            final String orderID,
            final String userID,
            final String receipt,
            final String payload,
            final String signature)
    {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.onPurchaseResponse(response, product, orderID, userID, receipt, payload, signature);
            }
        });
    }

    /**
     * The arrays are passed on by reference, not copied, and the Amazon wrapper passes null for
     * every array when the request failed.
     */
    public static void signalPurchasesRestoredResult(
            final boolean success,
            final String[] products,
            final String[] orderIDs,
            final String[] userIDs,
            final String[] receipt,
            final String[] payload,
            final String[] signature)
    {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.onPurchasesRestoredResult(success, products, orderIDs, userIDs, receipt, payload, signature);
            }
        });
    }

    /**
     * The Amazon wrapper calls this after its last product-data batch, with success false if any
     * batch failed and the SKUs the store reported unavailable.
     */
    public static void signalRegisterProviderResult(final boolean success, final String[] failed)
    {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.onRegisterProviderResult(success, failed);
            }
        });
    }

    public static void signalConsumeStart()
    {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.onConsumeStart();
            }
        });
    }

    public static void signalConsumeFinish()
    {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.onConsumeFinish();
            }
        });
    }

    /**
     * Every preferences access goes through this, so all getters and setters need Velsavio to have
     * a current Activity.
     */
    private static Activity getActivity()
    {
        return Velsavio.getActivity();
    }

    /**
     * Matching is case-insensitive: "google" selects the Google wrapper, while data is always
     * stored under the fixed names GOOGLE_NAME and AMAZON_NAME. Both SKU arrays must be non-null,
     * since Arrays.asList throws on a null array. Any other name returns false without touching
     * either wrapper.
     */
    public static boolean registerProvider(String providerName, String[] productSkus, String[] subscriptionSkus, String publicKey) {
        List<String> productList = Arrays.asList(productSkus);
        List<String> subscriptionList = Arrays.asList(subscriptionSkus);

        if (providerName.equalsIgnoreCase(MCInAppPurchases.GOOGLE_NAME))
        {
            // The wrapper is kept across calls, so publicKey is used only by the first Google
            // registration; later calls reuse it and pass only the SKU lists.
            if (_google == null)
            {
                _google = new GoogleWrapper(publicKey);
            }
            _google.register(productList, subscriptionList);
            return true;
        }
        else if (providerName.equalsIgnoreCase(MCInAppPurchases.AMAZON_NAME))
        {
            if (_amazon == null)
            {
                _amazon = new AmazonWrapper();
            }
            _amazon.register(productList, subscriptionList);
            return true;
        }
        else
        {
            return false;
        }
    }
}
