/*
 * Connects the Amazon in-app purchasing service to MCInAppPurchases by registering itself as the
 * purchasing listener. It requests product data in batches and turns each service callback into
 * stored prices or ownership plus a queued signal. register must run first, since it registers the
 * listener and sets up the SKU queue and failure list that onProductDataResponse uses. A per-SKU
 * pending flag and receipt id in the InAppPurchasesInfo preferences tie requestPurchase,
 * onPurchaseUpdatesResponse and finishPurchase together.
 */
package com.velsavio.inapppurchases.providers;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.amazon.device.iap.model.UserDataResponse;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.ProviderWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonWrapper implements ProviderWrapper, PurchasingListener {
    /**
     * Preferences file for the per-SKU keys sku_RECEIPT_ID and sku_IS_PENDING, kept apart from the
     * provider files that MCInAppPurchases writes.
     */
    private static String settingsTag = "InAppPurchasesInfo";

    /**
     * Holds only the most recent requestPurchase SKU; onPurchaseResponse reports it whenever it
     * does not read a receipt.
     */
    private String requestedProductId = null;
    private boolean inited = false;
    /**
     * SKUs not yet sent for product data; register refills it and checkRemainingSkus drains it
     * from the front.
     */
    private List<String> remainingSkus = null;
    private List<String> failedSkus = null;
    /**
     * Holds for one whole registration: any unsuccessful batch sets it, and only register clears
     * it.
     */
    private boolean productDataFailed = false;

    /**
     * Sends at most 100 SKUs per getProductData call and returns whether a request went out. For
     * 250 SKUs the calls send 100, 100 and 50, and the fourth call returns false, which
     * onProductDataResponse treats as the end of registration. Duplicate SKUs within a batch
     * collapse in the Set.
     */
    private boolean checkRemainingSkus() {
        if (remainingSkus.size() == 0) {
            return false;
        }

        Set<String> productSkus = new HashSet<String>();
        for (int i = 0; i < 100 && remainingSkus.size() != 0; i++) {
            productSkus.add(remainingSkus.remove(0));
        }

        PurchasingService.getProductData(productSkus);
        return true;
    }

    @Override
    public void finishPurchase(String itemSku) {
        SharedPreferences settings = Velsavio.getActivity().getSharedPreferences(settingsTag, Context.MODE_PRIVATE);
        String receiptId = settings.getString(itemSku + "_RECEIPT_ID", "");

        if (receiptId.isEmpty()) {
            Log.i("AmazonWrapper", "Failed to retrieve the receiptID for the last purchase!");
        } else {
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(itemSku + "_RECEIPT_ID", "");
        editor.putBoolean(itemSku + "_IS_PENDING", false);
        editor.apply();
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        Log.i("AmazonInAppPurchase", "onProductDataResponse: " + productDataResponse.toString());

        // Prices are stored for whatever product data came back, before the request status is
        // checked.
        for (Map.Entry<String, Product> productMapEntry : productDataResponse.getProductData().entrySet()) {
            String productSku = productMapEntry.getValue().getSku();
            MCInAppPurchases.setItemPrice(MCInAppPurchases.AMAZON_NAME, productSku, productMapEntry.getValue().getPrice());

            // The Amazon product data has no price in micros or currency code,
            // so placeholder values are stored for the native side
            MCInAppPurchases.setItemPriceAmountMicros(MCInAppPurchases.AMAZON_NAME, productSku, -1000000);
            MCInAppPurchases.setItemCurrencyCode(MCInAppPurchases.AMAZON_NAME, productSku, "USD");
        }

        if (productDataResponse.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            productDataFailed = true;
        }

        // Unavailable SKUs accumulate across batches and are reported as failed, but they alone do
        // not make the registration unsuccessful.
        final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
        if (unavailableSkus != null && !unavailableSkus.isEmpty()) {
            for (String failedSku : unavailableSkus) {
                failedSkus.add(failedSku);
            }
        }

        // The next batch is requested from the Main threading context; only when the queue is
        // already empty is the final registration result signalled.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                if (!checkRemainingSkus()) {
                    String[] failed = failedSkus.isEmpty() ? new String[0] : failedSkus.toArray(new String[0]);

                    for (String s : failed) {
                        Log.i("AmazonInAppPurchase", "signalRegisterProviderResult failed: " + s);
                    }

                    MCInAppPurchases.signalRegisterProviderResult(!productDataFailed, failed);
                }
            }
        });
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.i("AmazonInAppPurchase", "onPurchaseResponse " + purchaseResponse.getRequestStatus() + ":" + purchaseResponse);

        PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
        int iapres;
        String product;
        String orderId;
        String userId;

        // Only ENTITLED receipts mark the item as owned; other product types are reported as
        // success without touching ownership.
        if (requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {

            Receipt receipt = purchaseResponse.getReceipt();
            iapres = MCInAppPurchases.PURCHASE_SUCCESS;
            product = receipt.getSku();
            orderId = receipt.getReceiptId();
            userId = purchaseResponse.getUserData().getUserId();

            if (receipt.getProductType() == ProductType.ENTITLED) {
                MCInAppPurchases.setItemOwned(MCInAppPurchases.AMAZON_NAME, purchaseResponse.getReceipt().getSku(), true);
            }

        } else if (requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            // Reported as success using the SKU saved by requestPurchase and an empty order id,
            // since no receipt is read in this case.
            iapres = MCInAppPurchases.PURCHASE_SUCCESS;
            product = requestedProductId;
            userId = purchaseResponse.getUserData().getUserId();
            orderId = "";

        } else {

            Log.d("AmazonInAppPurchase", "onPurchaseResponse failed: " + requestedProductId);
            // INVALID_SKU maps to PURCHASE_INVALID_SKU and every other status to
            // PURCHASE_SERVER_FAILURE, with null order and user ids.
            iapres = (requestStatus == PurchaseResponse.RequestStatus.INVALID_SKU) ? MCInAppPurchases.PURCHASE_INVALID_SKU : MCInAppPurchases.PURCHASE_SERVER_FAILURE;
            product = requestedProductId;
            userId = null;
            orderId = null;
        }

        // Keep references because in the lambda below these variables must be final
        final int responseStatus = iapres;
        final String productId = product;
        // The receipt id fills the orderID slot and the user id fills the userID slot; the
        // receipt, payload and signature slots are sent empty.
        final String verificationData1 = orderId;
        final String verificationData2 = userId;
        final String verificationData3 = "";
        final String verificationData4 = "";
        final String verificationData5 = "";

        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.signalPurchaseResponse(responseStatus, productId, verificationData1, verificationData2, verificationData3, verificationData4, verificationData5);
            }
        });
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // One-element arrays let the anonymous Runnable capture final references whose contents
        // are filled in below; on failure they stay null and null arrays are signalled.
        final String[][] products = {null};
        final String[][] orderIDs = {null};
        final String[][] userIDs = {null};
        final String[][] receipt = {null};
        final String[][] payload = {null};
        final String[][] signature = {null};
        final boolean[] success = {false};

        if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            Log.i("AmazonInAppPurchase", "getPurchaseUpdatesRequestStatus :: successful");
            success[0] = true;

            List<Receipt> foundReceipts = new ArrayList<>();
            for (Receipt receipt2 : purchaseUpdatesResponse.getReceipts()) {
                String sku = receipt2.getSku();
                Log.v("AmazonInAppPurchase", String.format("Receipt: type: %s sku: %s", receipt2.getProductType(), sku));

                if (receipt2.getProductType() == ProductType.ENTITLED) {
                    MCInAppPurchases.setItemOwned(MCInAppPurchases.AMAZON_NAME, sku, true);
                }

                foundReceipts.add(receipt2);

                // Saving the receipt id per SKU makes it available to finishPurchase; a later
                // receipt for the same SKU overwrites the earlier one.
                SharedPreferences settings = Velsavio.getActivity().getSharedPreferences(settingsTag, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(sku + "_RECEIPT_ID", receipt2.getReceiptId());
                editor.apply();
            }

            products[0] = new String[foundReceipts.size()];
            orderIDs[0] = new String[foundReceipts.size()];
            userIDs[0] = new String[foundReceipts.size()];
            receipt[0] = new String[foundReceipts.size()];
            payload[0] = new String[foundReceipts.size()];
            signature[0] = new String[foundReceipts.size()];

            int i = 0;
            for (Receipt foundReceipt : foundReceipts) {
                products[0][i] = foundReceipt.getSku();
                orderIDs[0][i] = foundReceipt.getReceiptId();
                // Every entry takes the user id from this response, since user data comes with the
                // response rather than with each receipt.
                userIDs[0][i] = purchaseUpdatesResponse.getUserData().getUserId();
                receipt[0][i] = "";
                payload[0][i] = "";
                signature[0][i] = "";
                i++;
            }

        } else {
            Log.i("AmazonInAppPurchase", "getPurchaseUpdatesRequestStatus :: failed");
            success[0] = false;
        }

        // Each page of updates is signalled separately, so the native side may get several
        // restored results for one request.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                MCInAppPurchases.signalPurchasesRestoredResult(success[0], products[0], orderIDs[0], userIDs[0], receipt[0], payload[0], signature[0]);
            }
        });

        // Follow-up pages use reset false so the service continues after this page instead of
        // starting over.
        if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && purchaseUpdatesResponse.hasMore()) {
            Log.v("AmazonInAppPurchase", "has more");
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    @Override
    public void register(List<String> productList, List<String> subscriptionList) {
        // The listener is registered with the service once per wrapper; later register calls only
        // replace the SKU queue and failure state.
        if (!inited) {
            PurchasingService.registerListener(Velsavio.getActivity(), this);
            inited = true;
        }

        // Products and subscriptions share one queue because getProductData takes both alike. With
        // both lists empty, nothing is sent, so no registration result is ever signalled.
        remainingSkus = new ArrayList<>(productList);
        remainingSkus.addAll(subscriptionList);

        failedSkus = new ArrayList<>();
        productDataFailed = false;

        checkRemainingSkus();
    }

    @Override
    public void requestPendingPurchases() {
        // reset false asks only for updates since the last call, while restorePurchases passes
        // true to get the full history.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void requestPurchase(String itemSku, boolean variablePrice, boolean consumable) {
        requestedProductId = itemSku;
        Log.i("AmazonWrapper", "requestPurchase - " + itemSku);

        // Prevents multiple pending requests working for the same product
        SharedPreferences settings = Velsavio.getActivity().getSharedPreferences(settingsTag, Context.MODE_PRIVATE);

        // requestedProductId has already been updated even when this returns early; in this class
        // only finishPurchase clears the flag.
        if (settings.getBoolean(itemSku + "_IS_PENDING", false)) {
            Log.i("AmazonWrapper", "Purchase for product " + itemSku + " pending...");
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(itemSku + "_IS_PENDING", true);
        editor.apply();

        PurchasingService.purchase(itemSku);
    }

    @Override
    public void restorePurchases() {
        PurchasingService.getPurchaseUpdates(true);
    }

}
