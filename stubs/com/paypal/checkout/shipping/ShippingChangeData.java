/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.shipping.ShippingChangeData (never sent: the
 * stand-in has no PayPal sheet to change shipping in).
 */
package com.paypal.checkout.shipping;

public class ShippingChangeData {
}
