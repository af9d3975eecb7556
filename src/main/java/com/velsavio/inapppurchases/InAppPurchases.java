/*
 * Offers a static entry point for in-app purchasing, in which every call is forwarded to a single
 * Provider instance held in a static field. That field starts as a StubProvider, so calls made
 * before registration go to the stub. registerProvider replaces the stub once; after that the
 * first registered provider stays for the life of the class, and later registrations are only
 * logged. Results such as prices, currency codes and purchase status come straight from whichever
 * provider is current.
 */
package com.velsavio.inapppurchases;

import android.app.Activity;
import android.util.Log;

import com.velsavio.inapppurchases.providers.StubProvider;

public class InAppPurchases
{
    final private static String LOG_DOMAIN = "InAppPurchases";

    /**
     * The StubProvider type doubles as the "nothing registered yet" marker checked by
     * registerProvider.
     */
    private static Provider sProvider = new StubProvider();

    /**
     * Marks the given transaction as finished.
     *
     * @param transaction The done with transaction.
     */
    public static void finishTransaction(Transaction transaction)
    {
        // One overload finishes a specific transaction object, while the other finishes by product
        // id.
        sProvider.finishTransaction(transaction);
    }

    /**
     * Finishes the pending transactions for the given product id.
     *
     * @param productId The products identifier string.
     */
    public static void finishTransaction(String productId)
    {
        sProvider.finishTransaction(productId);
    }

    /**
     * Forces the provider to update its product data.
     */
    public static void forceUpdate()
    {
        sProvider.forceUpdate();
    }

    /**
     * Returns the product's currency code for the given product ID.
     *
     * @param productId The products identifier string.
     * @return The currency code, i.e. USD.
     */
    public static String getCurrencyCode(String productId)
    {
        // Values are returned unchanged from the current provider, so before registration they are
        // whatever the stub reports.
        return sProvider.getCurrencyCode(productId);
    }

    /**
     * Returns the product's price as a floating point for the given product ID.
     *
     * @param productId The products identifier string.
     * @return The products floating point price.
     */
    public static double getPrice(String productId)
    {
        return sProvider.getPrice(productId);
    }


    /**
     * Returns the product's price in text form for the given product id.
     *
     * @param productId The products identifier string.
     * @return The products textual price, i.e. $0.99.
     */
    public static String getPriceString(String productId)
    {
        return sProvider.getPriceString(productId);
    }

    /**
     * Checks if the app receipt data is empty.
     *
     * @return True if data is empty.
     */
    public static boolean isAppReceiptDataEmpty()
    {
        return sProvider.isAppReceiptDataEmpty();
    }

    /**
     * Checks if a given product id appears in the purchase history.
     *
     * @param productId The product id to search for.
     * @return True if the product id is found in the history.
     */
    public static boolean isProductInHistory(String productId)
    {
        return sProvider.isProductInHistory(productId);
    }

    /**
     * Performs the purchase operation through the registered provider.
     *
     * @param activity  Current android activity.
     * @param productId Id of the product to be purchased.
     * @return The status of the purchase request.
     */
    public static Provider.PurchaseRequestResult performPurchase(Activity activity, String productId, String userId)
    {
        // This overload treats every purchase as consumable by passing true.
        return sProvider.performPurchase(activity, productId, userId, true);
    }

    /**
     * Use this overload for non-consumables; the flag is forwarded unchanged to the provider.
     */
    public static Provider.PurchaseRequestResult performPurchase(Activity activity, String productId, String userId, boolean isConsumable)
    {
        return sProvider.performPurchase(activity, productId, userId, isConsumable);
    }

    /**
     * Register the given products so it can be purchased.
     *
     * @param productIds Array of products IDs to be purchased.
     */
    public static boolean registerProducts(String[] productIds, String[] productAliases, String[] productTypes)
    {
        // The three arrays are forwarded as is; how ids, aliases and types are matched up is left
        // to the provider.
        return sProvider.registerProducts(productIds, productAliases, productTypes);
    }

    /**
     * Registers a provider to be used in all In-App Purchases calls, unless one is already registered.
     *
     * @param provider Provider to be used.
     * @return Always false.
     */
    public static boolean registerProvider(Provider provider)
    {
        // Replacement happens only while the stub is in place. Passing another StubProvider keeps
        // the slot replaceable. A null argument is stored as is, and since null is not an instance
        // of StubProvider, no later call can replace it.
        if (sProvider instanceof StubProvider)
        {
            sProvider = provider;
        }
        else
        {
            Log.e(LOG_DOMAIN, "Provider already registered, ignoring...");
        }

        // Both branches return false, so the result cannot tell a caller whether registration took
        // effect.
        return false;
    }

    /**
     * Registers subscription group data with the provider.
     *
     * @param subscriptionGroups The subscription groups.
     */
    public static void registerSubscriptionGroups(SubscriptionGrouping subscriptionGroups)
    {
        // The grouping object is handed over as is; group indexes come from the order in which
        // groups were added to it.
        sProvider.registerSubscriptionGroups(subscriptionGroups);
    }

    /**
     * Restores all purchased products.
     */
    public static void restorePurchases()
    {
        sProvider.restorePurchases();
    }

    /**
     * Sets the subscription proration modes on the provider.
     *
     * @param defaultMode Default proration mode if not given at purchase time
     * @param modesPerGroup Proration modes per subscription group if not given at purchase time
     */
    public static void setSubscriptionProrationModes(Provider.SubscriptionProrationMode defaultMode, Provider.SubscriptionProrationMode modesPerGroup)
    {
        // Both modes are forwarded unchanged to the current provider.
        sProvider.setSubscriptionProrationModes(defaultMode, modesPerGroup);
    }
}
