/*
 * Wraps one Google Play BillingClient so that callers can run billing requests without managing
 * the connection themselves. The constructor builds the client and starts connecting at once.
 * executeServiceRequest runs a request immediately when the client is connected and ready;
 * otherwise it goes through startServiceConnection. Requests that arrive while a connection
 * attempt is in progress are parked in _waitingCallbacks and run after setup finishes, on either
 * the success or the failure path. Fetched product details live in a map that is shared through
 * GetProducts, and the remaining methods pass their arguments straight to the client.
 */
package com.velsavio.inapppurchases.providers.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BillingService {

    // region Attributes

    private static final String LOG_DOMAIN = "BillingService";

    /**
     * Built once in the constructor; every store call in this class goes through this client.
     */
    private BillingClient _billingClient;

    /**
     * Set to true only by a successful setup and back to false on disconnect;
     * executeServiceRequest also checks the client's own isReady before trusting it.
     */
    private boolean _isServiceConnected     = false;
    /**
     * True from the startConnection call until onBillingSetupFinished; while it is set, new
     * connection requests are queued instead of opening a second connection.
     */
    private boolean _isServiceConnecting    = false;

    // Product details fetched from the store, keyed by product id
    private HashMap<String, ProductDetails> _products = new HashMap<>();
    // Waiting callbacks for service reconnection
    private ArrayList<ExecutionCallback> _waitingCallbacks = new ArrayList<>();

    /**
     * The pair of runnables for a request that arrived mid-connection; either one may be null, and
     * a null one is simply skipped.
     */
    private class ExecutionCallback {
        public Runnable executeOnSuccess;
        public Runnable executeOnFailure;

        ExecutionCallback(Runnable executeOnSuccess, Runnable executeOnFailure) {
            this.executeOnSuccess = executeOnSuccess;
            this.executeOnFailure = executeOnFailure;
        }
    }

    // endregion

    public BillingService(Context context, PurchasesUpdatedListener billingInterface){
        // Purchase updates, including the result of launchBillingFlow, are delivered to
        // billingInterface.
        _billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(billingInterface).build();

        // Nothing runs on this first setup, but requests queued while it is pending still get
        // their callbacks.
        startServiceConnection(null, null);
     }

    /**
     * For example, if two requests arrive while disconnected, the first starts the connection and
     * the second is queued; on an OK setup the first request's success runnable runs, then the
     * queued one.
     */
    private void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFailure) {

        if(_isServiceConnecting) {
            _waitingCallbacks.add(new ExecutionCallback(executeOnSuccess, executeOnFailure)); //Storing the callbacks while waiting
            return;
        }

        _isServiceConnecting = true;

        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next request
                _isServiceConnected = false;
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Cleared before any callback runs, so a request made after this point starts a
                // new connection instead of being queued.
                _isServiceConnecting = false;

                // Only OK counts as connected; any other response code sends the direct caller and
                // every queued caller down the failure path.
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    _isServiceConnected = true;
                    if(executeOnSuccess != null)
                        executeOnSuccess.run();

                    // launch queued requests
                    for(ExecutionCallback executionCallback : _waitingCallbacks) {
                        if(executionCallback.executeOnSuccess != null) {
                            executionCallback.executeOnSuccess.run();
                        }
                    }
                } else {
                    if(executeOnFailure != null)
                        executeOnFailure.run();

                    // launch queued failure requests
                    for(ExecutionCallback executionCallback : _waitingCallbacks) {
                        if(executionCallback.executeOnFailure != null) {
                            executionCallback.executeOnFailure.run();
                        }
                    }
                }
                // The queue is emptied after either outcome, so no queued callback runs twice.
                _waitingCallbacks.clear();
            }
        });
    }

    /**
     * Returns the live map rather than a copy; ProductListener adds fetched details to it
     * directly.
     */
    public HashMap<String, ProductDetails> GetProducts(){
        return _products;
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        _billingClient.acknowledgePurchase(params, listener);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        _billingClient.consumeAsync(params, listener);
    }

    public void executeServiceRequest(final Runnable runnable, final Runnable failureRunnable) {
        // Both the local flag and the client's readiness must hold; otherwise the request runs
        // later from onBillingSetupFinished.
        if(_isServiceConnected && _billingClient.isReady()) {  //Run code now
            runnable.run();
        } else {    // Start/restart connection
            startServiceConnection(runnable, failureRunnable);
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params){
        return _billingClient.launchBillingFlow(activity, params);
    }

    /**
     * Every id is queried with the same product type; for example, ids "a" and "b" with an in-app
     * type produce two Product entries in a single query.
     */
    public void queryProductDetailsAsync(final List<String> productIds, final String productType, final ProductListener listener) {

        // Done before the query is sent, so the listener can tell which requested ids are missing
        // from the response.
        listener.setCurrentRequestProducts(productIds);

        List<QueryProductDetailsParams.Product> _productList = new LinkedList<>();
        for (String productId : productIds) {
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            productBuilder.setProductId(productId).setProductType(productType);
            QueryProductDetailsParams.Product product = productBuilder.build();
            _productList.add(product);
        }

        QueryProductDetailsParams.Builder queryParams = QueryProductDetailsParams.newBuilder();
        QueryProductDetailsParams queryProductDetailsParams =
                queryParams.setProductList(_productList).build();

        _billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    public void queryPurchaseHistoryAsync(final QueryPurchaseHistoryParams params, final HistoryListener listener){
        _billingClient.queryPurchaseHistoryAsync(params, listener);
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener){
        _billingClient.queryPurchasesAsync(params, listener);
    }
}
