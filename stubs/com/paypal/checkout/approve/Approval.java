/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.approve.Approval. The stand-in PayPal button
 * never approves, so nothing makes one.
 */
package com.paypal.checkout.approve;

import com.paypal.checkout.order.OrderActions;

public class Approval {
    private final ApprovalData mData;
    private final OrderActions mOrderActions;

    Approval(ApprovalData data, OrderActions orderActions) {
        mData = data;
        mOrderActions = orderActions;
    }

    public ApprovalData getData() {
        return mData;
    }

    public OrderActions getOrderActions() {
        return mOrderActions;
    }
}
