/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.createorder.CurrencyCode (the value the app uses).
 */
package com.paypal.checkout.createorder;

public enum CurrencyCode {
    USD
}
