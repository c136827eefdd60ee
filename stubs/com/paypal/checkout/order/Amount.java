/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.Amount.
 */
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.CurrencyCode;

public class Amount {
    public final CurrencyCode currencyCode;
    public final String value;

    private Amount(CurrencyCode currencyCode, String value) {
        this.currencyCode = currencyCode;
        this.value = value;
    }

    public static class Builder {
        private CurrencyCode mCurrencyCode;
        private String mValue;

        public Builder currencyCode(CurrencyCode currencyCode) {
            mCurrencyCode = currencyCode;
            return this;
        }

        public Builder value(String value) {
            mValue = value;
            return this;
        }

        public Amount build() {
            return new Amount(mCurrencyCode, mValue);
        }
    }
}
