/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.config.Environment (the value the app uses).
 */
package com.paypal.checkout.config;

public enum Environment {
    LIVE
}
