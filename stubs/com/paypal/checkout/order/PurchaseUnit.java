/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.PurchaseUnit.
 */
package com.paypal.checkout.order;

public class PurchaseUnit {
    public final Amount amount;

    private PurchaseUnit(Amount amount) {
        this.amount = amount;
    }

    public static class Builder {
        private Amount mAmount;

        public Builder amount(Amount amount) {
            mAmount = amount;
            return this;
        }

        public PurchaseUnit build() {
            return new PurchaseUnit(mAmount);
        }
    }
}
