/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.config.PaymentButtonIntent (the value the app uses).
 */
package com.paypal.checkout.config;

public enum PaymentButtonIntent {
    CAPTURE
}
