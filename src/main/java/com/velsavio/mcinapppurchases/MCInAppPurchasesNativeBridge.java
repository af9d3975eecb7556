/*
 * Forwards in-app purchase provider events to native code. Each ProviderDelegate callback captures
 * its arguments in a Runnable and queues it on the Main threading context. The matching native
 * method then runs later on that thread, not on the thread the provider called from. No state is
 * kept between calls: the native declarations are the only link to the other side, and each
 * delegate method maps to exactly one of them.
 */
package com.velsavio.mcinapppurchases;

import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.inapppurchases.ProviderDelegate;
import com.velsavio.inapppurchases.Transaction;

 public class MCInAppPurchasesNativeBridge implements ProviderDelegate {
    /**
     * Native entry points for each event. The two finish-purchase ones are public, so other Java
     * code can call them directly; the rest are private and reached only through the delegate
     * methods below.
     */
    public static native void finishPurchaseCompleteNative(String productId);
    public static native void finishPurchaseFailedNative(String productId, String error);
    private static native void purchaseCancelledNative(String productId);
    /**
     * Receives the nine Transaction values flattened into strings, doubles and booleans. Keep the
     * parameter order in step with the call in purchaseComplete; purchaseRestoredNative takes the
     * same list in the same order.
     */
    private static native void purchaseCompleteNative(final String token, String productId, String receiptData, String signature,
                                                      String orderId, double purchaseDate, double subscriptionExpirationDate,
                                                      boolean isRestore, boolean isPendingPayment);
    private static native void purchaseFailedNative(String productId, int errorCode, String errorMessage);
    private static native void purchaseRestoredNative(String token, String productId, String receiptData, String signature,
                                                      String orderId, double purchaseDate, double subscriptionExpirationDate,
                                                      boolean isRestore, boolean isPendingPayment);
    private static native void registerProductsCompleteNative(String registeredProductsFlatList);
    private static native void registerProductsFailedNative(String invalidProductsFlatList);
    private static native void restorePurchasesCompleteNative();
    private static native void restorePurchasesFailedNative(String error);

    @Override
    public void finishPurchaseComplete(final String productId) {
        // Parameters are final so the anonymous Runnable can capture them. The native call happens
        // when the Main context runs the event, not during this method.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                finishPurchaseCompleteNative(productId);
            }
        });
    }

    @Override
    public void finishPurchaseFailed(final String productId, final String error) {
        // Both productId and error are captured as given, including null, and reach native code
        // unchanged.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                finishPurchaseFailedNative(productId, error);
            }
        });
    }

    @Override
    public void purchaseCancelled(final String productId) {
        // A cancellation carries only the product id; nothing is reported about an error.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                purchaseCancelledNative(productId);
            }
        });
    }

    @Override
    public void purchaseComplete(final Transaction transaction) {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                // Transaction accessors are read when the event runs on Main, not when it is
                // queued, so the Transaction still has to hold its values at that later point.
                purchaseCompleteNative(transaction.token(), transaction.productId(), transaction.receiptData(),
                                       transaction.signature(), transaction.orderId(), transaction.purchaseDate(),
                                       transaction.subscriptionExpirationDate(), transaction.isRestore(), transaction.isPendingPayment());
            }
        });
    }

    @Override
    public void purchaseFailed(final String productId, final int errorCode, final String errorMessage) {
        // errorCode is captured as a primitive int, so its value is fixed at queue time.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                purchaseFailedNative(productId, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void purchaseRestored(final Transaction transaction) {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                // Same field order as purchaseComplete; isRestore is taken from the Transaction
                // itself rather than forced to true by this path.
                purchaseRestoredNative(transaction.token(), transaction.productId(), transaction.receiptData(),
                                       transaction.signature(), transaction.orderId(), transaction.purchaseDate(),
                                       transaction.subscriptionExpirationDate(), transaction.isRestore(),
                                       transaction.isPendingPayment()
                                       );
            }
        });
    }

    @Override
    public void registerProductsComplete(final String registeredProductsFlatList) {
        // The flat list string is passed through untouched; any splitting of it happens on the
        // native side.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                registerProductsCompleteNative(registeredProductsFlatList);
            }
        });
    }

    @Override
    public void registerProductsFailed(final String invalidProductsFlatList) {
        // Carries the product ids that failed to register, in the same flat string form as the
        // success case.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                registerProductsFailedNative(invalidProductsFlatList);
            }
        });
    }

    @Override
    public void restorePurchasesComplete() {
        // There are no arguments to carry, but the call is still queued so native code hears about
        // restore completion on Main like every other event here.
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                restorePurchasesCompleteNative();
            }
        });
    }

    @Override
    public void restorePurchasesFailed(final String error)  {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            public void run() {
                // The error string is forwarded as is, so an empty or null message reaches native
                // code unchanged.
                restorePurchasesFailedNative(error);
            }
        });
    }
}
