/*
 * Connects the Amazon in-app purchasing service to the Provider interface. Calls from the game go
 * out through PurchasingService, and the service's answers come back later through the
 * PurchasingListener callbacks, which build Transaction objects and report to the delegate. Each
 * outstanding request is matched to its answer by RequestId: purchase requests remember their
 * product id, and update requests remember whether they are restores. Product registration is
 * queued and sent in batches, with each product data response starting the next batch until the
 * queue is empty. Transactions built from receipts are held by token until finishTransaction
 * fulfils them.
 */
package com.velsavio.inapppurchases.providers;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.velsavio.inapppurchases.FlatListsHelper;
import com.velsavio.inapppurchases.Provider;
import com.velsavio.inapppurchases.ProviderDelegate;
import com.velsavio.inapppurchases.SubscriptionGrouping;
import com.velsavio.inapppurchases.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonProvider implements Provider, PurchasingListener {

    private static final String LOG_DOMAIN = "AmazonProvider";
    private static final String FLAT_LIST_SEPARATOR = "|";

    private ProviderDelegate _delegate;
    /**
     * Ids still waiting to be sent in a product data request; fetchProducts takes them from the
     * front in batches.
     */
    private List<String> _productsToFetch = new ArrayList<>();
    /**
     * True from a successful registerProducts call until the response to the last batch is
     * handled; a second registration is refused during that time.
     */
    private boolean _fetchingProducts = false;
    /**
     * Products used by getPriceString and performPurchase. It is filled only when a registration
     * ends with at least one product found, and it is never cleared, so later registrations add to
     * it.
     */
    private HashMap<String, Product> _products = new HashMap<>();
    /**
     * Products and unavailable ids gathered across all batches of the registration in progress,
     * and cleared when it ends.
     */
    private HashMap<String, Product> _fetchedProducts = new HashMap<>();
    private HashSet<String> _failedProducts = new HashSet<>();
    /**
     * Lets onPurchaseResponse recover the requested product id from the response's RequestId.
     */
    private HashMap<RequestId, String> _purchaseRequests = new HashMap<>();
    /**
     * True marks a restore request and false a plain update; onPurchaseUpdatesResponse uses this
     * to choose purchaseRestored or purchaseComplete.
     */
    private HashMap<RequestId, Boolean> _updateRequests = new HashMap<>();
    /**
     * Transactions built from receipts, keyed by token, until finishTransaction removes them.
     */
    private HashMap<String, Transaction> _pendingTransactions = new HashMap<>();

    public AmazonProvider(Activity activity, ProviderDelegate delegate) {
        // The delegate is checked first, so if both arguments are null the delegate message is
        // thrown.
        if (delegate != null) {
            _delegate = delegate;
        } else {
            throw new IllegalArgumentException("Delegate must not be null");
        }

        if (activity != null) {
            PurchasingService.registerListener(activity, this);
        } else {
            throw new IllegalArgumentException("Activity must not be null");
        }
    }

    /*
     Provider interface implementation
     */

    @Override
    public void finishTransaction(Transaction transaction) {
        if (transaction != null) {
            // The delegate is told the purchase is finished even if the token was not pending.
            _pendingTransactions.remove(transaction.token());

            final String receiptData = transaction.receiptData();

            if (!receiptData.isEmpty()) {
                PurchasingService.notifyFulfillment(receiptData, FulfillmentResult.FULFILLED);
            }

            _delegate.finishPurchaseComplete(transaction.productId());
        } else {
            Log.e(LOG_DOMAIN, "transaction must not be null");
        }
    }

    @Override
    public void finishTransaction(String token) {
        if ((token == null) || token.isEmpty()) {
            Log.e(LOG_DOMAIN, "token must not be null or empty");
        } else {
            // Only transactions built by transactionForReceipt can be found here; an unknown token
            // is only logged.
            final Transaction transaction = _pendingTransactions.get(token);

            if (transaction == null) {
                Log.e(LOG_DOMAIN, String.format("Transaction for token: %s not found", token));
            } else {
                finishTransaction(transaction);
            }
        }
    }

    @Override
    public void forceUpdate() {
        // In the Amazon API, false asks only for changes since the last update call, not the full
        // history. Stored as false so receipts are reported as purchaseComplete.
        final RequestId requestId = PurchasingService.getPurchaseUpdates(false);
        _updateRequests.put(requestId, false);
    }

    @Override
    public String getCurrencyCode(String productId) {
        String result = "";

        if ((productId != null) && !productId.isEmpty()) {
            // Any non-empty id gets "USD", whether or not the product is registered.
            result = "USD";
        } else {
            Log.e(LOG_DOMAIN, "Empty product Id");
        }

        return result;
    }

    @Override
    public double getPrice(String productId) {
        // -1.0 means no numeric price; getPriceString returns the service's formatted price text.
        double result = -1.0;

        if ((productId != null) && !productId.isEmpty()) {
            // No numeric price is available; result stays -1.0
        } else {
            Log.e(LOG_DOMAIN, "Empty product Id");
        }

        return result;
    }

    @Override
    public String getPriceString(String productId) {
        String result = "";

        if ((productId != null) && !productId.isEmpty()) {
            // Only products from a finished registration are found.
            final Product product = _products.get(productId);

            if (product != null){
                result = product.getPrice();
            } else {
                Log.e(LOG_DOMAIN, "Unknown product Id");
            }
        } else {
            Log.e(LOG_DOMAIN, "Empty product Id");
        }

        return result;
    }

    @Override
    public boolean isAppReceiptDataEmpty() {
        // Always false.
        return false;
    }

    @Override
    public boolean isProductInHistory(String productId) {
        boolean result = false;

        if ((productId != null) && !productId.isEmpty()) {
            // No purchase history lookup is available; result stays false
        } else {
            Log.e(LOG_DOMAIN, "Empty product Id");
        }

        return result;
    }

    @Override
    public PurchaseRequestResult performPurchase(Activity activity, String productId, String productDeveloperPayload, boolean updateOffer) {
        // OK means only that a request was sent; the outcome arrives in onPurchaseResponse. The
        // developer payload and updateOffer arguments are not used.
        PurchaseRequestResult result = PurchaseRequestResult.OK;

        if ((productId != null) && !productId.isEmpty()) {
            if (_products.containsKey(productId)) {
                final RequestId requestId = PurchasingService.purchase(productId);
                _purchaseRequests.put(requestId, productId);
            } else {
                result = PurchaseRequestResult.Unknown;
                Log.e(LOG_DOMAIN, "Unknown product Id");
            }
        } else {
            result = PurchaseRequestResult.Invalid;
            Log.e(LOG_DOMAIN, "Empty product Id");
        }

        return result;
    }

    @Override
    public boolean registerProducts(String[] consumables, String[] nonConsumables, String[] subscriptions) {
        boolean result = false;

        // The three arrays must be non-null, since their lengths are read directly.
        if ((consumables.length == 0) && (nonConsumables.length == 0)  && subscriptions.length == 0) {
            Log.e(LOG_DOMAIN, "Empty product Id lists");
        } else if (_fetchingProducts) {
            Log.e(LOG_DOMAIN, "A product list registration is already in progress");
        } else {
            if (consumables.length > 0) {
                _productsToFetch.addAll(Arrays.asList(consumables));
            }

            if (nonConsumables.length > 0) {
                _productsToFetch.addAll(Arrays.asList(nonConsumables));
            }

            if (subscriptions.length > 0) {
                _productsToFetch.addAll(Arrays.asList(subscriptions));
            }

            // Sets the flag and the result to true in one assignment. The queue is non-empty here,
            // so fetchProducts sends the first batch.
            result = _fetchingProducts = true;
            fetchProducts();
        }

        return result;
    }

    @Override
    public void registerSubscriptionGroups(SubscriptionGrouping grouping) {
        Log.w(LOG_DOMAIN, "Not supported on this platform");
    }

    @Override
    public void restorePurchases() {
        // True asks for the full purchase history; the stored true makes the receipts go to
        // purchaseRestored.
        final RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        _updateRequests.put(requestId, true);
    }

    @Override
    public void setSubscriptionProrationModes(SubscriptionProrationMode consumableProrationMode, SubscriptionProrationMode nonConsumableProrationMode) {
        Log.w(LOG_DOMAIN, "Not supported on this platform");
    }

    /*
     PurchasingListener interface implementation
     */

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // Products from a failed request are dropped, but its unavailable ids are still collected.
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            final Map<String, Product> products = response.getProductData();

            if ((products != null) && !products.isEmpty()) {
                _fetchedProducts.putAll(products);
            }
        }

        final Set<String> unavailableProducts = response.getUnavailableSkus();

        if ((unavailableProducts != null) && !unavailableProducts.isEmpty()) {
            _failedProducts.addAll(unavailableProducts);
        }

        // fetchProducts returns true when it sent another batch, so the code below runs only after
        // the last response. For example, 250 ids go out as batches of 100, 100 and 50, and the
        // third response reports.
        if (!fetchProducts()) {
            _fetchingProducts = false;

            // Registration fails only when no product came back at all; when some products are
            // found, the unavailable ids are dropped without a report.
            if (_fetchedProducts.isEmpty()) {
                if (!_failedProducts.isEmpty()) {
                    List<String> failedProducts = new LinkedList<>(_failedProducts);
                    _failedProducts.clear();
                    _delegate.registerProductsFailed(FlatListsHelper.join(failedProducts, FLAT_LIST_SEPARATOR));
                } else {
                    _delegate.registerProductsFailed("");
                }
            } else {
                _products.putAll(_fetchedProducts);
                _fetchedProducts.clear();
                _failedProducts.clear();
                // The reported list includes products from earlier registrations, since _products
                // keeps them.
                List<String> products = new LinkedList<>(_products.keySet());
                _delegate.registerProductsComplete(FlatListsHelper.join(products, FLAT_LIST_SEPARATOR));
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        final RequestId requestId = response.getRequestId();
        // Removing the entry frees it; the id is null if the RequestId was never recorded.
        String productId = _purchaseRequests.remove(requestId);

        if ((requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) || (requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)) {
            final Receipt receipt = response.getReceipt();
            Transaction transaction;

            if (requestStatus != PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
                final String userId = response.getUserData().getUserId();
                transaction = transactionForReceipt(receipt, productId, userId, false);
            } else {
                // The placeholder has only the product id, so it is not stored and has no token
                // for finishTransaction(String).
                transaction = emptyTransactionForProductId(productId);
            }

            _delegate.purchaseComplete(transaction);
        } else {
            // Statuses outside the switch keep "Unknown".
            String failureMessage = "Unknown";

            switch (requestStatus) {
                case FAILED:
                    failureMessage = "Unknown";
                    break;
                case INVALID_SKU:
                    failureMessage = "Invalid SKU";
                    break;
                case NOT_SUPPORTED:
                    failureMessage = "Unsupported";
                    break;
            }

            if (productId == null) {
                productId = "";
            }

            // The error code is the status enum's ordinal, so it depends on the enum's declaration
            // order.
            _delegate.purchaseFailed(productId, requestStatus.ordinal(), failureMessage);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
        final RequestId requestId = response.getRequestId();
        Boolean restoreRequest = _updateRequests.remove(requestId);

        if (restoreRequest == null) {
            // Responses to unrecorded requests are treated as plain updates.
            restoreRequest = false;
        }

        if (requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            final List<Receipt> receipts = response.getReceipts();
            final String userId = response.getUserData().getUserId();

            for (Receipt receipt : receipts) {
                // A null product id makes transactionForReceipt take the SKU from the receipt.
                final Transaction transaction = transactionForReceipt(receipt, null, userId, restoreRequest);

                if (restoreRequest) {
                    _delegate.purchaseRestored(transaction);
                } else {
                    _delegate.purchaseComplete(transaction);
                }
            }

            if (response.hasMore()) {
                // The next page is requested with false, and the restore flag is carried over, so
                // later pages are reported the same way as the first.
                final RequestId newRequestId = PurchasingService.getPurchaseUpdates(false);
                _updateRequests.put(newRequestId, restoreRequest);
            } else {
                // Reached at the end of plain updates as well as restores.
                _delegate.restorePurchasesComplete();
            }
        } else if (restoreRequest) {
            // Statuses outside the switch give an empty message.
            String failureMessage = "";

            switch (requestStatus) {
                case FAILED:
                    failureMessage = "Unknown";
                    break;
                case NOT_SUPPORTED:
                    failureMessage = "Unsupported";
                    break;
            }

            _delegate.restorePurchasesFailed(failureMessage);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    /*
     Private methods
    */

    private Transaction emptyTransactionForProductId(String productId) {
        // No token, receipt id or user, and -1 for both times.
        return new Transaction(null, productId, null, null, null, -1, -1, false, false, false);
    }

    /**
     * Sends at most one batch per call and returns true only if it sent one.
     */
    private boolean fetchProducts() {
        boolean result = false;

        if (!_productsToFetch.isEmpty()) {
            // Using a set drops duplicate ids within one batch.
            final Set<String> productsToFetch = new HashSet<>();

            // Product data is requested in batches of at most 100 ids
            if (_productsToFetch.size() > 100) {
                productsToFetch.addAll(_productsToFetch.subList(0, 100));
                // The ids from index 100 onward become the new queue.
                _productsToFetch = _productsToFetch.subList(100, _productsToFetch.size());
            } else {
                productsToFetch.addAll(_productsToFetch);
                _productsToFetch.clear();
            }

            result = true;
            PurchasingService.getProductData(productsToFetch);
        }

        return result;
    }

    private Transaction transactionForReceipt(Receipt receipt, String productId, String userId, boolean restore) {
        final String externalId = receipt.getReceiptId();
        final Date purchaseTime = receipt.getPurchaseDate();
        Date stopTime = null;

        // Only subscriptions get a stop time, taken from the cancel date; a missing date gives -1
        // below.
        if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
            stopTime = receipt.getCancelDate();
        }

        // Decimal hash of the receipt id followed by the purchase time in milliseconds; for
        // example, hash 12345 and time 1000 give "123451000".
        final String token = Integer.toString(externalId.hashCode()) + Long.toString(purchaseTime.getTime());
        final String transactionProductId;

        // Purchase responses pass the requested id; update responses pass null, so the receipt's
        // SKU is used.
        if ((productId != null) && !productId.isEmpty()) {
            transactionProductId = productId;
        } else {
            transactionProductId = receipt.getSku();
        }

        // Times are converted from milliseconds to seconds, and -1 stands for no stop time.
        final Transaction transaction = new Transaction(
                token,
                transactionProductId,
                externalId,
                userId,
                null,
                purchaseTime.getTime() / 1000,
                stopTime != null ? stopTime.getTime() / 1000 : -1,
                restore,
                false,
                false);

        // A receipt that produces the same token again replaces the earlier entry.
        _pendingTransactions.put(token, transaction);

        return transaction;
    }
}
