/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.approve.OnApprove.
 */
package com.paypal.checkout.approve;

public interface OnApprove {
    void onApprove(Approval approval);
}
