/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.PayPalCheckout. PayPal cannot be reached from
 * here, so nothing is ever paid through it; the config is only kept.
 */
package com.paypal.checkout;

import com.paypal.checkout.config.CheckoutConfig;

public class PayPalCheckout {
    private static CheckoutConfig g_config = null;

    public static void setConfig(CheckoutConfig config) {
        g_config = config;
    }
}
