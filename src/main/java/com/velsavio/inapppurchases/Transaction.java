/*
 * One purchase as a provider reports it. Dates are in seconds, and -1 stands for none.
 */
package com.velsavio.inapppurchases;

public record Transaction(String token, String productId, String receiptData, String signature, String orderId,
                          double purchaseDate, double subscriptionExpirationDate, boolean isRestore,
                          boolean isPendingPayment, boolean isAcknowledged)
{
}
