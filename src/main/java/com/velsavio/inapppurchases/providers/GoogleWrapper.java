/*
 * Bridges the IabHelper billing library to MCInAppPurchases: register sets up the helper and
 * queries inventory, requestPurchase launches a purchase flow or replays stored data,
 * restorePurchases re-queries and reports purchases in state 0, and finishPurchase consumes
 * consumable items or marks others completed. Purchase data is mirrored per product in the
 * "INAPP_PURCHASED_OWNED_EXTRAv3" shared preferences under keys made of the product id plus a
 * suffix, so pending purchases can be re-sent after a restart. Requests are posted to the Android
 * UI context, and the mBusy flag makes purchase, restore and finish requests drop themselves while
 * another asynchronous billing call runs. Purchase and restore requests do real work only after
 * register's setup has succeeded, since mHelperReady gates them.
 */
package com.velsavio.inapppurchases.providers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.googlebilling.IabHelper;
import com.velsavio.googlebilling.IabResult;
import com.velsavio.googlebilling.Inventory;
import com.velsavio.googlebilling.Purchase;
import com.velsavio.googlebilling.SkuDetails;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.ProviderWrapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;

/**
 * It passes itself to Velsavio.addListener only once setup succeeds, and its onActivityResult
 * hands results on to mHelper.
 */
public class GoogleWrapper extends AbstractActivityListener implements ProviderWrapper
{
    private static final String TAG = GoogleWrapper.class.getSimpleName();
    /**
     * Created by register while mHelperReady is false and reused by every later call; null before
     * the first register runs.
     */
    private IabHelper mHelper;
    private ProgressDialog mProgressDialog;
    /**
     * Product of the most recent requestPurchase that got past the busy check;
     * purchaseFinishedCallback reports it when a failed purchase gives no Purchase object.
     */
    private String mInAppProductId;

    /**
     * Filled from the SKU details of each synced inventory, split by type "subs" into this set and
     * registeredSubscriptions; restorePurchases queries both, and this one feeds
     * getConsumableSkus.
     */
    private Set<String> registeredSkus = new HashSet<String>();
    private Set<String> registeredSubscriptions = new HashSet<String>();
    /**
     * Products whose purchase process is not marked completed; guarded by synchronizing on the set
     * itself, and re-sent as successful purchases by onPendingPurchasesResult until finishPurchase
     * or a successful consume removes them.
     */
    private Set<String> pendingSkus = new HashSet<String>();
	/**
	 * Set only after billing setup succeeds and never set back to false.
	 */
	private boolean mHelperReady = false;
    /**
     * True while an asynchronous inventory query, purchase flow or consume is running; each
     * completion path of those calls clears it.
     */
    private boolean mBusy = false;
    private Queue<Runnable> queue = new ArrayDeque<Runnable>();
    /**
     * Passed to IabHelper when the helper is created.
     */
    private String _publicKey;

    public GoogleWrapper(String publicKey) {
        _publicKey = publicKey;
    }

    /**
     * Returns an empty array for null or empty input, so callers can pass the null lists that
     * restorePurchases uses on its not-ready path.
     */
    private String[] CollectionToArray(Collection<String> collection)
    {
        if(collection == null || collection.size() == 0)
        {
            return new String[0];
        }

        String[] result = new String[collection.size()];
        return collection.toArray(result);
    }

    private void complain(String message)
    {
        Log.e(TAG, "**** InAppActivity Error: " + message);
    }

	private void onConsumeFinish()
	{
		MCInAppPurchases.signalConsumeFinish();
	}

    private void onConsumeStart() {
        MCInAppPurchases.signalConsumeStart();
    }

    /**
     * Replays every pending product as PURCHASE_SUCCESS using the fields stored by syncInventory
     * or purchaseFinishedCallback; keys never written come back as empty strings. The lock on
     * pendingSkus is held through every signalPurchaseResponse call.
     */
    private void onPendingPurchasesResult()
    {
        synchronized (pendingSkus)
        {
            for(String value: pendingSkus)
            {
                Log.i(TAG, "onPendingPurchasesResult pending: " + value);
                final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
                String data = settings.getString(value + "_DATA_UNIQUE", "");
                String signature = settings.getString(value + "_SIGNATURE_UNIQUE", "");

                String orderId = settings.getString(value + "_ORDER_ID_UNIQUE", "");
                String token = settings.getString(value + "_TOKEN_UNIQUE", "");
                String payload = settings.getString(value + "_DEV_PAYLOAD_UNIQUE", "");

                int requestResult = MCInAppPurchases.PURCHASE_SUCCESS;
                onPurchaseResponse(requestResult, value, data, signature, orderId, token, payload);
            }
        }
    }

    private void onPurchaseResponse(final int responseCode, final String productId, final String data, final String signature, final String orderId, final String token, final String payload)
    {
        MCInAppPurchases.signalPurchaseResponse(responseCode, productId, data, signature, orderId, token, payload);
    }

    /**
     * Converts each list to an array; null lists become empty arrays, which is how the not-ready
     * path of restorePurchases reports nothing.
     */
    private void onPurchasesRestoredResult(boolean success, final List<String> productIdList, final List<String> dataList, final List<String> signatureList, final List<String> orderIdList, final List<String> tokenList, final List<String> payloadList)
    {
        MCInAppPurchases.signalPurchasesRestoredResult(success,
                CollectionToArray(productIdList),
                CollectionToArray(dataList),
                CollectionToArray(signatureList),
                CollectionToArray(orderIdList),
                CollectionToArray(tokenList),
                CollectionToArray(payloadList));
    }

    /**
     * Receives the requested products that came back without details, or all of them when the
     * query failed.
     */
    private void onRegisterProviderResult(boolean success, final Collection<String> productIdList)
    {
        MCInAppPurchases.signalRegisterProviderResult(success, CollectionToArray(productIdList));
    }

    /**
     * Maps the billing result to an MCInAppPurchases code, stores the purchase fields on success,
     * then on every outcome hides the wait screen, clears mBusy and reports. isManaged tells which
     * of the two purchase listeners called it.
     */
    private void purchaseFinishedCallback(IabResult result, Purchase purchase, boolean isManaged)
    {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        // Defaults describe a failure with no data; the product falls back to mInAppProductId
        // because a failed flow may give a null Purchase.
        int purchaseResult = MCInAppPurchases.PURCHASE_UNKNOWN_ERROR;
        String productId = mInAppProductId;
        String data = "";
        String signature = "";
        String orderId = "";
        String token = "";
        String payload = "";

        if (result == null || result.isFailure()) {
            complain("Error purchasing: " + result);
            Log.d(TAG, "purchaseFinishedCallback failed: " + mInAppProductId);
            // A null result arrives from the IabAsyncInProgressException path in requestPurchase,
            // which calls the listener with nulls.
            if(result == null){
                purchaseResult = MCInAppPurchases.PURCHASE_UNKNOWN_ERROR;
            }else if(purchase == null || purchase.getPurchaseState() == 1){
                purchaseResult = MCInAppPurchases.PURCHASE_CANCELED;
            }else{
                purchaseResult = MCInAppPurchases.PURCHASE_SERVER_FAILURE;
            }
        }else{
                Log.d(TAG, "purchaseFinishedCallback success: " + mInAppProductId);
                purchaseResult = MCInAppPurchases.PURCHASE_SUCCESS;
                productId = purchase.getSku();
                data = purchase.getOriginalJson();
                signature = purchase.getSignature();
                orderId = purchase.getOrderId();
                token = purchase.getToken();
                payload = purchase.getDeveloperPayload();

                final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);

                // _IS_SUBSCRIPTION was written by requestPurchase or syncInventory; a product
                // never seen there defaults to non-subscription.
                boolean subscription = settings.getBoolean(productId + "_IS_SUBSCRIPTION", false);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(productId + "_DATA_UNIQUE", data);
                editor.putString(productId + "_SIGNATURE_UNIQUE", signature);

                editor.putString(productId + "_ORDER_ID_UNIQUE", orderId);
                editor.putString(productId + "_TOKEN_UNIQUE", token);
                editor.putString(productId + "_DEV_PAYLOAD_UNIQUE", payload);

                // Recomputes the consumable flag requestPurchase stored; e.g. isManaged false on a
                // non-subscription gives true, which finishPurchase later reads to decide whether
                // to consume.
                editor.putBoolean(productId + "_IS_CONSUMABLE", !isManaged && !subscription);
                // apply updates the in-memory preferences at once, so later reads in this process
                // see these values before the disk write ends.
                editor.apply();
                if (!subscription) {
                    MCInAppPurchases.setItemOwned("Google", productId, true); //Just to set as true if it was bought but C++ does not know
                }
        }

        // Runs on every outcome, so each launched flow ends with the dialog dismissed and mBusy
        // cleared before the response is sent.
        setWaitScreen(false);
        mBusy = false;
        onPurchaseResponse(purchaseResult, productId, data, signature, orderId, token, payload);
    }

    /**
     * Posts to the UI context because ProgressDialog must be shown and dismissed there; dismiss
     * acts only on the dialog last stored in mProgressDialog.
     */
    private void setWaitScreen(final boolean set) {
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run()
			{
				if (set) {
					mProgressDialog = ProgressDialog.show(Velsavio.getActivity(), "Processing Transaction", "Please Wait");
				} else {
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
				}
			}
		});
    }

    /**
     * Mirrors the inventory into preferences and MCInAppPurchases: each purchase in state 0 gets
     * its fields stored for restore and pending replay, is marked pending unless its process was
     * completed, and is marked owned unless it is a subscription; then SKU types, prices,
     * currencies and history flags are recorded. A null inventory changes nothing.
     */
    private void syncInventory(Inventory inventory)
    {
        if(inventory == null)
        {
            Log.e(TAG, "syncInventory error: Inventory is null");
            return;
        }

        // Copy data to internal list.
        final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        //For restore, get the returned purchases
        List<Purchase> allPurchases = inventory.getAllPurchases();
        for (int i=0; i<allPurchases.size(); i++) {
            if (allPurchases.get(i).getPurchaseState() == 0) {
                String productId = allPurchases.get(i).getSku();
                // The purchase is looked up again by SKU in the inventory, and the stored fields
                // come from that lookup.
                Purchase purchase = inventory.getPurchase(productId);
                // Type "subs" marks a subscription; any other type counts as an in-app item.
                boolean isSubscription = purchase.getItemType().equalsIgnoreCase("subs");

                editor.putString(productId + "_DATA_UNIQUE", purchase.getOriginalJson()); //Save for restore
                editor.putString(productId + "_SIGNATURE_UNIQUE", purchase.getSignature()); //Save for restore

                editor.putString(productId + "_ORDER_ID_UNIQUE", purchase.getOrderId()); //Save for restore
                editor.putString(productId + "_TOKEN_UNIQUE", purchase.getToken()); //Save for restore
                editor.putString(productId + "_DEV_PAYLOAD_UNIQUE", purchase.getDeveloperPayload()); //Save for restore

                editor.putBoolean(productId + "_IS_SUBSCRIPTION", isSubscription);

                // A product stays pending if it was already flagged, and becomes pending when its
                // process was never completed; e.g. a product with _COMPLETED_PROCESS true and
                // _IS_PENDING false is not queued for replay.
                boolean isPending = settings.getBoolean(productId + "_IS_PENDING", false);

                if(settings.getBoolean(productId + "_COMPLETED_PROCESS", false) == false)
                {
                    editor.putBoolean(productId + "_IS_PENDING", true);
                    isPending = true;
                }

                if(isPending == true)
                {
                    synchronized (pendingSkus)
                    {
                        pendingSkus.add(productId);
                    }
                }

                // If it is a subscription, it could revoked the subscription
                if(!isSubscription) {

                    MCInAppPurchases.setItemOwned("Google", productId, true);
                }
            }
        }

        // One apply after the loop writes all the purchase entries together.
        editor.apply();

        // Every product that came back with details is registered by type, so restorePurchases
        // later queries the same products.
        List<SkuDetails> products = inventory.getAllSkuDetails();
        for (int i = 0; i < products.size(); i++) {
            String productId = products.get(i).getSku();
            if(products.get(i).getType().equalsIgnoreCase("subs")) {
                registeredSubscriptions.add(productId);
            } else {
                registeredSkus.add(productId);
            }
            //Update prices
            MCInAppPurchases.setItemPrice("Google", productId, products.get(i).getPrice());
            MCInAppPurchases.setItemPriceAmountMicros("Google", productId, products.get(i).getPriceAmountMicros());

            //update currency unit
            MCInAppPurchases.setItemCurrencyCode("Google", productId, products.get(i).getPriceCurrencyCode());
        }

		// History entries are flagged whatever their purchase state.
		for (Purchase historyPurchase : inventory.getAllPurchasesHistory())
		{
			MCInAppPurchases.setItemInHistory("Google", historyPurchase.getSku(), true);
		}
    }

    /**
     * Completes register: on success it syncs the inventory, then stores a consumable flag for
     * each SKU with details, reports the requested SKUs that got none, and replays pending
     * purchases. register also calls it with nulls when the query cannot start.
     */
    private class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
    {
        Collection<String> skus;

        QueryInventoryFinishedListener(Collection<String> productIds) {
            skus = productIds;
        }

        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            boolean status = false;
            if (result == null || result.isFailure())
            {
                complain("Failed to query inventory: " + result);
            }
            else
            {
                Log.d(TAG, "Query inventory was successful.");
                status = true;
                syncInventory(inventory);
                Log.d(TAG, "Initial inventory query finished.");
            }
            // Starts from every requested SKU and removes each one that came back with details;
            // e.g. requesting a, b and c with details for a and c reports b. With a null inventory
            // every requested SKU is reported.
            Set<String> failed = new HashSet<String>(skus);
            final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // When the query succeeded, syncInventory has just refreshed registeredSkus;
            // getConsumableSkus decides which of them are consumable.
            List<String> listSKUs = Arrays.asList(MCInAppPurchases.getConsumableSkus(CollectionToArray(registeredSkus)));

            if(inventory != null && inventory.getAllSkuDetails() != null)
            {
                for(SkuDetails skuDetails: inventory.getAllSkuDetails())
                {
                    boolean isConsumable = listSKUs.contains(skuDetails.getSku());
                    // Overwrites the flag requestPurchase stored with the answer derived from
                    // getConsumableSkus, for every SKU with details, including subscriptions,
                    // which are not in the list passed to getConsumableSkus.
                    editor.putBoolean(skuDetails.getSku() + "_IS_CONSUMABLE", isConsumable);
                    failed.remove(skuDetails.getSku());
                }
            }

            editor.apply();

            // mBusy is cleared before reporting, and pending purchases are replayed even when the
            // query failed, using whatever pendingSkus already holds.
            mBusy = false;
            onRegisterProviderResult(status, failed);
            requestPendingPurchases();
        }
    }

	/**
	 * Passes the activity result to mHelper, which calls the purchase listener when it recognises
	 * the request; results it does not handle are only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);

		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

    /**
     * Runs on the UI context. Until setup succeeds each call creates a new helper and starts
     * setup; afterwards calls reuse the helper and just query again. Both paths query details for
     * the given SKUs and subscriptions and finish in QueryInventoryFinishedListener.
     */
    @Override
    public void register(final List<String> skus, final List<String> subscriptions) {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run()
            {
                final QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener(skus);

                if (!mHelperReady) {
                    Log.d(TAG, "Creating IAB helper.");
                    mHelper = new IabHelper(Velsavio.getActivity(), _publicKey);
                    mHelper.enableDebugLogging(false);
                    Log.d(TAG, "Starting setup.");
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            Log.d(TAG, "Setup finished.");
                            // On setup failure every requested SKU is reported as failed, mBusy is
                            // left as it was and mHelperReady stays false, so the next register
                            // tries setup again.
                            if (!result.isSuccess()) {
                                complain("Problem setting up in-app billing: " + result);
                                onRegisterProviderResult(false, skus);
                                return;
                            }

                            Log.d(TAG, "Setup successful.");
                            mHelperReady = true;
                            Velsavio.addListener(GoogleWrapper.this);

                            // mBusy blocks purchase, restore and finish requests until the
                            // inventory listener clears it.
                            mBusy = true;
                            // If everything processed correctly, map the google play sku's to the ones sent by the game and query in-app purchases
                            try {
                                mHelper.queryInventoryAsync(true, true, skus, subscriptions, mGotInventoryListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                complain("IabAsyncInProgressException occurred during register: " + e.getMessage());
                                // Calling the listener with nulls reports every requested SKU as
                                // failed and clears mBusy, so a query that never started does not
                                // leave the wrapper busy.
                                mGotInventoryListener.onQueryInventoryFinished(null, null);
                            }
                        }
                    });
                } else {
                    mBusy = true;
                    // If everything processed correctly, map the google play sku's to the ones sent by the game and query in-app purchases
                    try {
                        mHelper.queryInventoryAsync(true, true, skus, subscriptions, mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("IabAsyncInProgressException during register: " + e.getMessage());
                        mGotInventoryListener.onQueryInventoryFinished(null, null);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the requests that are posted to the UI context.
     */
    @Override
    public void requestPendingPurchases() {
        onPendingPurchasesResult();
    }

    /**
     * Runs on the UI context and is dropped without any response while mBusy is set. Flags are
     * written before the flow starts, so a purchase interrupted by process death is still seen as
     * pending. An item MCInAppPurchases already lists as owned is answered from stored data
     * without calling billing.
     */
    @Override
    public void requestPurchase(final String productId, final boolean isManaged, final boolean isSubscription) {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // Launch the in-app purchase flow.
                if(mBusy)
                {
                    return;
                }
                mInAppProductId = productId;
                Log.i(TAG, "requestPurchase - " + productId);

                if (!mHelperReady) {
                    // In-app business isn't setup... let the native side know.
                    Log.w(TAG, "requestPurchase not ready - " + productId);
                    onPurchaseResponse(MCInAppPurchases.PURCHASE_UNKNOWN_ERROR, productId, "", "", "", "", "");
                    return;
                }

                final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean(productId + "_IS_CONSUMABLE", !isManaged && !isSubscription); //Save for future use (finishPurchase)
                editor.putBoolean(productId + "_IS_SUBSCRIPTION", isSubscription); //Save for future use (optimization)
                editor.putBoolean(productId + "_IS_PENDING", true);//just in case process dies when buying or restoring this item

                editor.apply();

                //If was bought before
                if (MCInAppPurchases.isItemOwned("Google", productId)) {
                    Log.i(TAG, "requestPurchaseAct restore: " + mInAppProductId);

                    // Values come from an earlier purchase or inventory sync; keys never written
                    // give empty strings.
                    String data = settings.getString(productId + "_DATA_UNIQUE", "");
                    String signature = settings.getString(productId + "_SIGNATURE_UNIQUE", "");
                    String orderId = settings.getString(productId + "_ORDER_ID_UNIQUE", "");
                    String token = settings.getString(productId + "_TOKEN_UNIQUE", "");
                    String payload = settings.getString(productId + "_DEV_PAYLOAD_UNIQUE", "");
                    onPurchaseResponse(MCInAppPurchases.PURCHASE_SUCCESS, productId, data, signature, orderId, token, payload);
                    return;
                } else {
                    // mBusy and the wait screen stay on until purchaseFinishedCallback runs.
                    mBusy = true;
                    setWaitScreen(true);

                    // The managed listener passes isManaged true, so purchaseFinishedCallback
                    // stores the item as non-consumable.
                    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = isManaged ? mPurchaseFinishedListenerManaged : mPurchaseFinishedListener;
                    // request the purchase
                    try {
                        // Both flows use request code 10001; onActivityResult leaves it to mHelper
                        // to match the result to the flow.
                        if (isSubscription)
                            mHelper.launchSubscriptionPurchaseFlow(Velsavio.getActivity(), productId, 10001, purchaseFinishedListener);
                        else
                            mHelper.launchPurchaseFlow(Velsavio.getActivity(), productId, 10001, purchaseFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("IabAsyncInProgressException during requestPurchase: " + e.getMessage());
                        // A null result makes purchaseFinishedCallback report
                        // PURCHASE_UNKNOWN_ERROR and clear mBusy and the wait screen.
                        purchaseFinishedListener.onIabPurchaseFinished(null, null);
                    }
                }
            }
        });
    }

    /**
     * Checks readiness on the caller's thread and reports failure with empty arrays if setup has
     * not succeeded; otherwise it queries the registered products on the UI context. The result
     * lists only purchases in state 0, in inventory order, with the six lists kept index-aligned.
     */
    @Override
    public void restorePurchases() {
        if (!mHelperReady) {
            Log.w(TAG, "requestRestore not ready - ");
            onPurchasesRestoredResult(false, null, null, null, null, null, null);
            return;
        }

        final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                boolean status = false;
                if (result == null || result.isFailure()) {
                    complain("Failed to query inventory: " + result);
                } else {
                    Log.d(TAG, "Query inventory was successful.");
                    status = true;
                    syncInventory(inventory);
                    Log.d(TAG, "Inventory query finished.");
                }

                //Create result arrays
                List<String> skuArray = new ArrayList<String>();
                List<String> dataArray = new ArrayList<String>();
                List<String> signatureArray = new ArrayList<String>();

                List<String> orderIdArrayArray = new ArrayList<String>();
                List<String> tokenArray = new ArrayList<String>();
                List<String> payloadArray = new ArrayList<String>();

                if (inventory != null && inventory.getAllPurchases() != null) {
                    //For restore, get the returned purchases
                    List<Purchase> results = inventory.getAllPurchases();
                    for (Purchase purchase : results) {
                    	if(purchase.getPurchaseState() == 0)
                    	{
                    		String productId = purchase.getSku();
                    		String data = purchase.getOriginalJson();
                    		String signature = purchase.getSignature();

                    		String orderId = purchase.getOrderId();
                    		String token = purchase.getToken();
                    		String payload = purchase.getDeveloperPayload();

                    		skuArray.add(productId);
                    		dataArray.add(data);
                    		signatureArray.add(signature);

                    		orderIdArrayArray.add(orderId);
                    		tokenArray.add(token);
                    		payloadArray.add(payload);
                    	}
                    }
                }

                // Cleared on both outcomes; the restore result is sent even when the query failed,
                // with empty lists.
                mBusy = false;
                onPurchasesRestoredResult(status, skuArray, dataArray, signatureArray, orderIdArrayArray, tokenArray, payloadArray);
            }
        };

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                // Launch the in-app manageFinishPurchase flow
                if(mBusy)
                {
                    // A restore requested while busy returns with no result callback at all.
                    return;
                }
                Log.d(TAG, "Restoring purchases.");
                mBusy = true;
                try {
                    // Copies of the registered sets are passed, so updates made by syncInventory
                    // during the query do not change the lists being queried.
                    mHelper.queryInventoryAsync(true, true, new ArrayList<String>(registeredSkus), new ArrayList<String>(registeredSubscriptions), mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("IabAsyncInProgressException during restorePurchases: " + e.getMessage());
                    mGotInventoryListener.onQueryInventoryFinished(null, null);
                }
            }
        });
    }

	/**
	 * For an owned item flagged consumable it starts a consume, and the consume listener clears
	 * the pending state; in every other case it marks the product completed and not pending at
	 * once. Like the other posted requests it is dropped while mBusy is set.
	 */
	@Override
    public void finishPurchase(final String productId) {

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {

            public void run() {
                // Launch the in-app manageFinishPurchase flow
                if(mBusy)
                {
                    return;
                }

                boolean isConsumable = false;
                if(MCInAppPurchases.isItemOwned("Google", productId))
                {
                    final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
                    isConsumable = settings.getBoolean(productId + "_IS_CONSUMABLE", false);
                    if (isConsumable)
                    {
                        try {
                            String data = settings.getString(productId + "_DATA_UNIQUE", "");
                            String signature = settings.getString(productId + "_SIGNATURE_UNIQUE", "");
                            // The purchase is rebuilt from the stored JSON and signature as an
                            // "inapp" item; if parsing throws, the exception is only printed, no
                            // consume starts and the product stays pending.
                            final Purchase purchase = new Purchase("inapp", data, signature);

                            mBusy = true;
                            onConsumeStart();
                            // If it is consumable, it is necessary to consume, so the user can buy item next time.
                            try
                            {
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            }catch (IabHelper.IabAsyncInProgressException e)
                            {
                                complain("IabAsyncInProgressException during finishPurchase: " + e.getMessage());
                                // A null result takes the error branch of the consume listener,
                                // which still clears mBusy and signals consume finish.
                                mConsumeFinishedListener.onConsumeFinished(purchase, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(isConsumable == false)
                {
                    //it was a non consumable or did not exist anymore, set as finished
                    final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(productId + "_IS_PENDING", false); //NO MORE PENDING
                    // _COMPLETED_PROCESS stops syncInventory from marking the product pending
                    // again on later inventory queries.
                    editor.putBoolean(productId + "_COMPLETED_PROCESS", true);
                    editor.apply();

                    synchronized (pendingSkus) {
                        pendingSkus.remove(productId);
                    }
                }
            }
        });
    }

    /**
     * Used for purchases requested with isManaged false, so they may be stored as consumable.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            purchaseFinishedCallback(result, purchase, false);
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerManaged = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            purchaseFinishedCallback(result, purchase, true);
        }
    };

    /**
     * On success it marks the product not owned, clears its pending flag and removes it from
     * pendingSkus; on every outcome it clears mBusy and signals consume finish. _COMPLETED_PROCESS
     * is not set here, so a later sync marks the product pending again if the inventory still
     * returns it.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // Response 8: item already owned
            if (result != null && result.getResponse() == 8)
            {
                // TODO: possible revoked, consumed the item anyway
                MCInAppPurchases.setItemOwned("Google", purchase.getSku(), false);
            }

            // The response 8 case above is checked on its own; it changes the pending state only
            // if the result also counts as a success.
            if (result != null && result.isSuccess())
            {
                Log.d(TAG, "Consumption successful. Provisioning.");

                MCInAppPurchases.setItemOwned("Google", purchase.getSku(), false);

                // update the shared preferences
                final SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("INAPP_PURCHASED_OWNED_EXTRAv3", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(purchase.getSku() + "_IS_PENDING", false); //NO MORE PENDING
                editor.apply();

                synchronized (pendingSkus) {
                    pendingSkus.remove(purchase.getSku());
                }
            } else {
                complain("Error while consuming: " + result);
            }

            Log.d(TAG, "End consumption flow.");
            // Runs on every path, including the null result passed when the consume could not
            // start.
            mBusy = false;
            onConsumeFinish();
        }
    };
}
