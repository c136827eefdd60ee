/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.createorder.UserAction (the value the app uses).
 */
package com.paypal.checkout.createorder;

public enum UserAction {
    PAY_NOW
}
