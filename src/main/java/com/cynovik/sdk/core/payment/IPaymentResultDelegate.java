/*
 * Callbacks for how a purchase ended; each names the product, and a success also carries the
 * order.
 */
package com.cynovik.sdk.core.payment;

/**
 * Receives the outcome of IPaymentProvider.pay.
 */
public interface IPaymentResultDelegate {
    void onPaymentCanceled(String productId);

    void onPaymentFailed(String productId, String errorMessage);

    void onPaymentSucceeded(String productId, String order);
}
