/*
 * Stand-in for PayPal Checkout's com.paypal.checkout.order.AppContext.
 */
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.UserAction;

public class AppContext {
    public final UserAction userAction;

    private AppContext(UserAction userAction) {
        this.userAction = userAction;
    }

    public static class Builder {
        private UserAction mUserAction;

        public Builder userAction(UserAction userAction) {
            mUserAction = userAction;
            return this;
        }

        public AppContext build() {
            return new AppContext(mUserAction);
        }
    }
}
