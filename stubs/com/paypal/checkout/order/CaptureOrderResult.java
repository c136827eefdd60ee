/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.CaptureOrderResult.
 */
package com.paypal.checkout.order;

public abstract class CaptureOrderResult {
    public static final class Success extends CaptureOrderResult {
    }

    public static final class Error extends CaptureOrderResult {
        private final String mMessage;

        public Error(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
