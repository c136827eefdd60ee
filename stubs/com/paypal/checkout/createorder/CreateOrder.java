/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.createorder.CreateOrder.
 */
package com.paypal.checkout.createorder;

public interface CreateOrder {
    void create(CreateOrderActions createOrderActions);
}
