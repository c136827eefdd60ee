/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.shipping.ShippingChangeActions (never sent).
 */
package com.paypal.checkout.shipping;

public class ShippingChangeActions {
}
