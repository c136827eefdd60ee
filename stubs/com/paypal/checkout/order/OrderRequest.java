/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.OrderRequest.
 */
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.OrderIntent;

import java.util.List;

public class OrderRequest {
    public final OrderIntent intent;
    public final AppContext appContext;
    public final List<PurchaseUnit> purchaseUnits;

    public OrderRequest(OrderIntent intent, AppContext appContext, List<PurchaseUnit> purchaseUnits) {
        this.intent = intent;
        this.appContext = appContext;
        this.purchaseUnits = purchaseUnits;
    }
}
