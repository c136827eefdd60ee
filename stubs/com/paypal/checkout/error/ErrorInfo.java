/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.error.ErrorInfo.
 */
package com.paypal.checkout.error;

public class ErrorInfo {
    private final String mReason;

    public ErrorInfo(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }

    /**
     * Only the reason is printed, unlike the SDK's data class, which names every field.
     */
    @Override
    public String toString() {
        return "ErrorInfo(" + mReason + ")";
    }
}
