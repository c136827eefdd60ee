/*
 * Stand-in for PayPal Checkout's approval data (Approval.getData()).
 */
package com.paypal.checkout.approve;

public class ApprovalData {
    private final String mOrderId;

    ApprovalData(String orderId) {
        mOrderId = orderId;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
