/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.createorder.CreateOrderActions: keeps the
 * order the app builds. No order ever reaches PayPal.
 */
package com.paypal.checkout.createorder;

import com.paypal.checkout.order.OrderRequest;

public class CreateOrderActions {
    public interface OnOrderCreated {
    }

    OrderRequest order = null;

    public void create(OrderRequest order, OnOrderCreated onOrderCreated) {
        this.order = order;
    }
}
