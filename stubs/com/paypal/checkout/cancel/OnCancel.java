/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.cancel.OnCancel.
 */
package com.paypal.checkout.cancel;

public interface OnCancel {
    void onCancel();
}
