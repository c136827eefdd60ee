/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.error.OnError.
 */
package com.paypal.checkout.error;

public interface OnError {
    void onError(ErrorInfo errorInfo);
}
