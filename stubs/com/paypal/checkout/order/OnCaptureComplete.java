/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.OnCaptureComplete.
 */
package com.paypal.checkout.order;

public interface OnCaptureComplete {
    void onCaptureComplete(CaptureOrderResult result);
}
