/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.OrderActions: a capture cannot reach
 * PayPal from here, so it always ends in an Error, never paid.
 */
package com.paypal.checkout.order;

public class OrderActions {
    public void capture(OnCaptureComplete onComplete) {
        onComplete.onCaptureComplete(new CaptureOrderResult.Error("PayPal is not reachable"));
    }
}
