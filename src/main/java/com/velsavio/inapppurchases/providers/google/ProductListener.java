/*
 * Receives product-detail responses from BillingService and turns them into a single result for
 * the delegate. A first response, for the in-app ids, is followed by one chained subscription
 * query that reuses this same listener. Ids found in a response are cached in BillingService's
 * product map and collected as successes. Requested ids that are missing, or that belong to a
 * failed request, are collected as failures. Once no subscription query is left to make, the
 * joined success ids, or the failed ids if there were none, are reported.
 */
package com.velsavio.inapppurchases.providers.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.velsavio.inapppurchases.FlatListsHelper;
import com.velsavio.inapppurchases.ProviderDelegate;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ProductListener implements ProductDetailsResponseListener {

    // region Attributes

    private ProviderDelegate _delegate;
    private BillingService   _billingService;

    /**
     * Accumulates across every response this listener handles and is never cleared.
     */
    private Set<String> _failedProducts = new HashSet<>();
    private Set<String> _successProducts = new HashSet<>();
    /**
     * Replaced before each query through setCurrentRequestProducts.
     */
    private Set<String> _currentRequestProducts = new HashSet<>();

    // Subscription ids to query after inapps are loaded
    private List<String> _subscriptionIds;

    // Separator for flat string lists
    private static final String FLAT_LIST_SEPARATOR = "|";

    // endregion

    public ProductListener(final List<String> subscriptionIds, BillingService billingService, ProviderDelegate delegate) {

        // Store a copy of the list so clearing it later leaves the caller's list intact
        _subscriptionIds = new LinkedList<>(subscriptionIds);
        _billingService = billingService;
        _delegate = delegate;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

        // To be populated for sku success ids
        List<String> productIds = new LinkedList<>();

        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // On an error code, every id in the current request counts as failed, whatever the
            // list holds.
            _failedProducts.addAll(_currentRequestProducts);
        } else
        {
            if(productDetailsList != null) {
                for (ProductDetails details : productDetailsList) {
                    // Details already cached for an id are kept, so the first fetched entry wins.
                    if (!_billingService.GetProducts().containsKey(details.getProductId())) {
                        _billingService.GetProducts().put(details.getProductId(), details);
                    }
                    productIds.add(details.getProductId());
                }
            }

            // Requested products missing from the response count as failed
            _currentRequestProducts.removeAll(productIds);
            _failedProducts.addAll(_currentRequestProducts);

            // Keep track of succeeded products across every request
            _successProducts.addAll(productIds);
        }

        // Inapps are loaded
        // Load subscriptions
        if(_subscriptionIds != null && _subscriptionIds.size() > 0) {

            // Copy the list and clear the field so subscriptions are queried only once
            List<String> subscriptions = new LinkedList<>(_subscriptionIds);
            _subscriptionIds.clear();

            // Passing this routes the subscription response back here; the list is now empty, so
            // that second pass reports the result.
            _billingService.queryProductDetailsAsync(subscriptions, BillingClient.ProductType.SUBS, this);
        } else {
            // Any success outweighs failures: for example, if in-apps "a" and "b" load but
            // subscription "s" fails, only "a" and "b" are reported as complete, joined with "|".
            if(_successProducts.size() > 0) {
                // _successProducts accumulates across every request
                String successProducts = FlatListsHelper.join(new LinkedList<>(_successProducts), FLAT_LIST_SEPARATOR);
                _delegate.registerProductsComplete(successProducts);
            } else {
                String failedProducts = FlatListsHelper.join(new LinkedList<>(_failedProducts), FLAT_LIST_SEPARATOR);
                _delegate.registerProductsFailed(failedProducts);
            }
        }
    }

    /**
     * Copied into a new set, so removeAll in the response handler leaves the caller's list
     * unchanged.
     */
    public void setCurrentRequestProducts(final List<String> currentRequestProducts) {
        _currentRequestProducts = new HashSet<>(currentRequestProducts);
    }
}
