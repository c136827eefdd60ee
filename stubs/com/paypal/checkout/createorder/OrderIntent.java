/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.createorder.OrderIntent (the value the app uses).
 */
package com.paypal.checkout.createorder;

public enum OrderIntent {
    CAPTURE
}
